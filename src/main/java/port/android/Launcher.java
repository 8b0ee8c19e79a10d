/*
 * Walks the player from the app icon to the game, one dialog at a time. Each onResume runs next(),
 * which checks in turn for all-files access, a stored game folder, pak.zip in it and music/ (or an
 * accepted lack of it), and shows the dialog for the first check that fails, or the settings
 * dialog once all pass. The folder picker's answer arrives in onActivityResult, which stores the
 * path, and the following onResume starts the checks again. Play writes the changed options to the
 * folder's config.txt, unpacks the bundled assets, writes game_data.txt and render_scale.txt, then
 * starts GameActivity and finishes; the waiting flag keeps resumes from stacking dialogs
 * meanwhile.
 */
package port.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

// The menu that sits between the icon and the game.
//
// The game needs files the program does not carry: the player names the folder where
// theirs are, and it is kept. Before the game starts, the resolution it is drawn at (a
// percent of the screen), the frame limit and a few options can be set.
public final class Launcher extends Activity {

    /**
     * SharedPreferences file that holds the folder path, the resolution percent and the folder
     * accepted without music.
     */
    private static final String PREFS = "launcher";
    private static final String KEY_FOLDER = "game_data";
    private static final String KEY_SCALE = "render_scale"; // percent
    /**
     * Request code for the folder picker; every button that opens the picker uses it, and
     * onActivityResult ignores any other code.
     */
    private static final int PICK_FOLDER = 1;
    /**
     * With 25 and 5, the resolution slider has (100 - 25) / 5 = 15 steps: step 0 is 25% and step
     * 15 is 100%.
     */
    private static final int MIN_SCALE = 25;
    private static final int SCALE_STEP = 5;

    /**
     * Holds one folder path only, so choosing another folder that also lacks music/ brings the
     * question back.
     */
    private static final String KEY_NO_MUSIC = "play_without_music";

    // Static because it must outlive the activity: the game is started and then
    // this is gone.
    private static boolean gameRunning;

    /**
     * Once true, next() does nothing, so a late resume or dialog callback cannot run the sequence
     * again after the game was started or brought forward.
     */
    private boolean started;
    private boolean waiting; // a dialog is up, do not stack another

    /**
     * Every call returns the same private preferences file, so values written through one call are
     * read back through the next.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    // ----- the sequence --------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();

        // Once the game is running, bring it back instead of asking again.
        if (gameRunning) {
            started = true;
            // REORDER_TO_FRONT brings an existing GameActivity in the task forward rather than
            // stacking a new one.
            startActivity(new Intent(this, GameActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            // Finishing keeps the launcher out of the back stack behind the game.
            finish();
            return;
        }
        // Returning from Settings carries no result; this is how an answered
        // permission is noticed.
        if (!waiting) {
            next();
        }
    }

    /**
     * Holds no state of its own; every call re-checks all conditions from the start, so each
     * change the player makes is noticed on the next resume.
     */
    private void next() {
        if (started) return;

        // Without all-files access the plain File checks below cannot see the chosen folder, so
        // this check must come first.
        if (!Environment.isExternalStorageManager()) {
            askForStorage();
            return;
        }

        // The stored value is the file path built by pathOf(), not the picker's URI.
        String folder = prefs().getString(KEY_FOLDER, null);
        if (folder == null) {
            askForFolder("Choose the folder with your game files",
                "This program does not include the game. Choose the folder that holds your own " +
                "copy of it:\n\n" +
                "  pak.zip   (the Xbox 360 release's)\n" +
                "  music/\n\n" +
                "Copy them from your game to a folder on this phone first, for example Download/Torchlight.");
            return;
        }

        // pak.zip and music/ are looked for directly in the chosen folder.
        File folderDir = new File(folder);
        // Only these two exact spellings of the file name are checked.
        if (!new File(folderDir, "pak.zip").isFile() && !new File(folderDir, "Pak.zip").isFile()) {
            askForFolder("pak.zip is missing",
                "There is no pak.zip in\n\n  " + folder + "\n\n" +
                "Choose the folder that holds pak.zip (the Xbox 360 release's) and music/.");
            return;
        }

        // Without music/ the player is asked once per folder; playing without music
        // is remembered.
        if (!new File(folderDir, "music").isDirectory()
            && !folder.equals(prefs().getString(KEY_NO_MUSIC, ""))) {
            askAboutMusic(folder);
            return;
        }

        // All checks passed; the settings dialog is the last step before the game.
        askForSettings(folder);
    }

    // ----- the settings --------------------------------------------------------------
    //
    // The resolution is kept in the preferences; the frame limit and the options are
    // written to the game's config.txt.

    private static final int DEFAULT_LIMIT = 60;

    // The last stop means no limit.
    private static final int[] LIMITS = { 15, 30, 45, DEFAULT_LIMIT, 75, 90, 105, 120, 0 };

    /**
     * Turns a slider step into its caption; called once at creation and again on every move.
     */
    private interface Label { String of(int step); }

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(12) is 33.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Adds a caption and a seek bar to the column and returns the bar, whose progress is read when
     * Play is pressed.
     */
    private SeekBar slider(LinearLayout column, int max, int step, Label text, Runnable changed) {
        final TextView label = new TextView(this);
        label.setText(text.of(step));
        label.setPadding(0, dp(12), 0, dp(4));

        SeekBar bar = new SeekBar(this);
        bar.setMax(max);
        bar.setProgress(step);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int s, boolean user) {
                label.setText(text.of(s));
                // The user flag is false for programmatic changes, so only moves by the player
                // count as changed.
                if (user) changed.run();
            }
            public void onStartTrackingTouch(SeekBar b) {}
            public void onStopTrackingTouch(SeekBar b) {}
        });
        column.addView(label);
        column.addView(bar);
        return bar;
    }

    private Switch toggle(LinearLayout column, String text, boolean on) {
        Switch view = new Switch(this);
        view.setText(text);
        view.setChecked(on);
        view.setPadding(0, dp(12), 0, 0);
        column.addView(view);
        return view;
    }

    /**
     * Builds the settings dialog from the stored resolution and the values in config.txt; nothing
     * is saved until Play.
     */
    private void askForSettings(final String folder) {
        waiting = true;

        // Long side first, so the caption reads width x height in landscape.
        final int[] screen = screenSize();
        // the resolution being edited
        final int current = Math.max(MIN_SCALE, Math.min(100, prefs().getInt(KEY_SCALE, 100)));
        final int limit = readConfig(folder, "fps_limit", DEFAULT_LIMIT);
        final int limitAt;
        {
            // Stops are searched from the first up to the one before the last, leaving out the
            // no-limit stop. A limit of 52 ends at 45 (7 away, against 8 for 60), and 1000 ends at
            // 120.
            int nearest = 0;
            for (int i = 1; i < LIMITS.length - 1; i++) {
                if (Math.abs(LIMITS[i] - limit) < Math.abs(LIMITS[nearest] - limit)) nearest = i;
            }
            // No limit has its own stop at the end; anything else goes to the nearest one.
            limitAt = limit == 0 ? LIMITS.length - 1 : nearest;
        }

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(24), dp(4), dp(24), 0);

        // A stored 70% starts at step (70 - 25) / 5 = 9; integer division rounds any other stored
        // value down to a step.
        final SeekBar scale = slider(column, (100 - MIN_SCALE) / SCALE_STEP, (current - MIN_SCALE) / SCALE_STEP, new Label() {
            public String of(int step) {
                // Step 9 gives 25 + 9 * 5 = 70 percent.
                int percent = MIN_SCALE + step * SCALE_STEP;
                return "Resolution: " + percent + "%   "
                    + scaled(screen[0], percent) + " x " + scaled(screen[1], percent)
                    + (percent == 100 ? "   (the screen's own)" : "");
            }
        }, new Runnable() { public void run() {} });

        // An array so the anonymous Runnable can set it. fps_limit is written only after the
        // player moves the slider, so a value between stops, such as 52, stays in config.txt even
        // though the slider shows 45.
        final boolean[] limitMoved = { false };
        // Max is LIMITS.length - 1, giving one position per entry with no limit at the end.
        final SeekBar frames = slider(column, LIMITS.length - 1, limitAt, new Label() {
            public String of(int step) {
                int value = LIMITS[step];
                return "Frame limit: " + (value == 0 ? "none" : value + " frames a second");
            }
        }, new Runnable() { public void run() { limitMoved[0] = true; } });

        // Missing or unreadable, the mod menu counts as on.
        final int showMenu = readConfig(folder, "mods_menu", 1);
        final Switch modsMenu = toggle(column, "Mod menu", showMenu != 0);

        // The second-screen option is offered only when there is more than one
        // display that is not private.
        final Switch secondScreen;
        // Read even when the switch is not shown; it is then never compared or written.
        final boolean secondOn;
        {
            DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
            // Counts every display without FLAG_PRIVATE, including the one this activity is on, so
            // more than one means another display can take the map.
            int physical = 0;
            for (Display d : dm.getDisplays()) {
                if ((d.getFlags() & Display.FLAG_PRIVATE) == 0) physical++;
            }
            secondOn = readConfig(folder, "second_screen", 1) != 0;
            if (physical > 1) {
                secondScreen = toggle(column, "Map on second screen", secondOn);
            } else {
                secondScreen = null;
            }
        }

        // Everything is written once, when Play is pressed, and only what changed.
        new AlertDialog.Builder(this)
            .setTitle("Torchlight")
            .setView(column)
            .setCancelable(false)
            .setPositiveButton("Play (press Start)", new DialogInterface.OnClickListener() {
                // Runs on a tap of Play or on a Start key release passed from the key listener
                // below.
                public void onClick(DialogInterface d, int w) {
                    // The resolution is always stored, moved or not.
                    prefs().edit().putInt(KEY_SCALE, MIN_SCALE + scale.getProgress() * SCALE_STEP).apply();
                    // Compound assignment evaluates writeConfig every time, so one failed write
                    // still lets the others run, and saved stays false.
                    boolean saved = true;
                    if (limitMoved[0]) {
                        saved &= writeConfig(folder, "fps_limit", LIMITS[frames.getProgress()], DEFAULT_LIMIT,
                            "the most frames a second the game draws; 0 for no limit.");
                    }
                    // Compared with the value read at open, so an untouched switch writes nothing.
                    if (modsMenu.isChecked() != (showMenu != 0)) {
                        saved &= writeConfig(folder, "mods_menu", modsMenu.isChecked() ? 1 : 0, 1,
                            "1 shows the mods page before the game; 0 skips it and starts without any mods.");
                    }
                    if (secondScreen != null
                        && secondScreen.isChecked() != secondOn) {
                        saved &= writeConfig(folder, "second_screen", secondScreen.isChecked() ? 1 : 0, 1,
                            "1 shows the minimap on a second display (a two-screen handheld); 0 keeps it off that screen.");
                    }
                    // The game still starts; the toast only reports that config.txt kept its old
                    // values.
                    if (!saved) {
                        Toast.makeText(Launcher.this, "The settings could not be written to " + folder
                            + "/config.txt. The game starts with the ones it had.", Toast.LENGTH_LONG).show();
                    }
                    // Cleared before start(), which sets it again only if the unpacking fails.
                    waiting = false;
                    start(folder);
                }
            })
            .setNeutralButton("Game folder", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // waiting stays true until onActivityResult clears it; the next resume then
                    // shows this dialog again, built from the new folder.
                    startActivityForResult(new Intent(
                        Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
                }
            })
            .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                // Finishing leaves both flags unset, so the next launch starts from the first
                // check.
                public void onClick(DialogInterface d, int w) { finish(); }
            })
            // Start on a controller presses Play when it is released.
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                    // Down and up of Start are both consumed, so only the release clicks Play and
                    // nothing else handles the key.
                    if (keyCode != KeyEvent.KEYCODE_BUTTON_START) return false;
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    }
                    return true;
                }
            })
            .show();
    }

    // Reads key=value from the game's config.txt; anything after # is a comment.
    private static int readConfig(String folder, String key, int fallback) {
        // A missing or unreadable file gives the fallback.
        try {
            String text = read(new File(folder, "config.txt"));
            for (String line : text.split("\r?\n")) {
                // The text before the first '#' is split at the first '='; "fps_limit = 30 # note"
                // gives "fps_limit " and " 30 ".
                String[] parts = line.split("#", 2)[0].split("=", 2);
                // Lines without '=' are passed over.
                if (parts.length < 2) continue;
                if (parts[0].trim().equalsIgnoreCase(key)) {
                    // Text that is not an integer throws out of the loop, so the fallback is
                    // returned even when a later line holds a valid value.
                    int value = Integer.parseInt(parts[1].trim());
                    // Values outside 0..1000 are skipped.
                    if (value >= 0 && value <= 1000) return value;
                }
            }
        } catch (IOException | NumberFormatException ignored) {}
        // Reached when no line holds the key with a value from 0 to 1000.
        return fallback;
    }

    // False when config.txt could not be written.
    private static boolean writeConfig(String folder, String key, int value,
                                    int defaultValue, String meaning) {
        // Rewrites config.txt, changing the first line that sets the key or appending a new one,
        // and reports whether the write worked.
        File file = new File(folder, "config.txt");
        String text;
        try {
            // read() trims the text, so the file's leading and trailing blank lines are not
            // carried over.
            text = read(file);
        } catch (IOException missing) {
            // No file and the default value: nothing to write.
            if (value == defaultValue) return true;
            // Treated as an empty file, so the key and its comment become the only content.
            text = "";
        }

        // The first line with the key is replaced, all other lines are kept. The
        // comment is written once, when the key is first added.
        StringBuilder out = new StringBuilder();
        // A limit of -1 keeps empty pieces, so blank lines inside the file survive the rewrite.
        String[] lines = text.isEmpty() ? new String[0] : text.split("\r?\n", -1);
        // A final empty piece, left by a trailing newline, is dropped so no extra blank line is
        // added.
        int count = lines.length > 0 && lines[lines.length - 1].isEmpty()
            ? lines.length - 1 : lines.length;
        boolean wrote = false;
        for (int i = 0; i < count; i++) {
            String line = lines[i];
            // The key name is found as in readConfig(): text before '#', then before '='.
            String name = line.split("#", 2)[0].split("=", 2)[0].trim();
            // wrote limits the change to the first match; later lines with the same key are kept
            // unchanged.
            if (!wrote && name.equalsIgnoreCase(key) && line.contains("=")) {
                // Written with the caller's spelling of the key; any comment on the old line is
                // dropped.
                out.append(key).append('=').append(value).append('\n');
                wrote = true;
            } else {
                out.append(line).append('\n');
            }
        }
        if (!wrote) {
            // The meaning line starts with '#', which readConfig() skips.
            out.append("# ").append(key).append(": ").append(meaning).append('\n');
            out.append(key).append('=').append(value).append('\n');
        }
        // FileOutputStream truncates the file, so the whole text is written anew.
        try (OutputStream stream = new FileOutputStream(file)) {
            stream.write(out.toString().getBytes("UTF-8"));
        } catch (IOException failed) {
            return false;
        }
        return true;
    }

    /**
     * Returns {long side, short side}: bounds of 1080 x 2400 give {2400, 1080}.
     */
    private int[] screenSize() {
        // Maximum, not current, so bars on screen do not change the answer.
        Rect bounds = getWindowManager().getMaximumWindowMetrics().getBounds();
        int w = bounds.width(), h = bounds.height();
        return new int[] { Math.max(w, h), Math.min(w, h) };
    }

    /**
     * Callers pass from MIN_SCALE up, so the division never sees zero. For 2400 at 50%: 100 / 50
     * formats as 2.000000, and 2400 * 0.5 gives 1200.
     */
    private static int scaled(int dimension, int percent) {
        // Divides by 100/percent rounded to six places, rather than multiplying by
        // percent/100.
        if (percent >= 100) return dimension;
        // Locale.ROOT keeps '.' as the decimal mark so parseDouble can read the result back.
        double fraction = Double.parseDouble(
            String.format(Locale.ROOT, "%.6f", 100.0 / percent));
        // The cast truncates any fraction.
        return (int) (dimension * (1f / (float) fraction));
    }

    /**
     * All-files access is granted in the system settings, so the answer is only noticed on the
     * next resume.
     */
    private void askForStorage() {
        waiting = true;
        new AlertDialog.Builder(this)
            .setTitle("Allow access to your game files")
            .setMessage("The game reads pak.zip and music/ from a folder you choose. Android " +
                "lets a program read a folder that way only with \"All files access\".\n\n" +
                "On the next screen, switch it on for this program, then come back.")
            .setCancelable(false)
            .setPositiveButton("Open settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The package URI opens the settings page for this app.
                    Intent grant = new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                    waiting = false; // see onResume()
                    startActivity(grant);
                }
            })
            .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { finish(); }
            })
            .show();
    }

    /**
     * Used both for the first choice of folder and when pak.zip is not in the stored folder.
     */
    private void askForFolder(String title, String message) {
        waiting = true;
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Choose folder", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The picked tree comes back through onActivityResult under PICK_FOLDER.
                    startActivityForResult(new Intent(
                        Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
                }
            })
            .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { finish(); }
            })
            .show();
    }

    /**
     * Shown when the folder lacks music/ and is not the stored folder accepted without music.
     */
    private void askAboutMusic(final String folder) {
        // Playing without music is remembered for this folder.
        waiting = true;
        new AlertDialog.Builder(this)
            .setTitle("music/ is missing")
            .setMessage("There is no music/ folder in\n\n  " + folder + "\n\n" +
                "The level themes are not inside pak.zip. Copy the music/ folder from " +
                "your game beside it, or play without music.")
            .setCancelable(false)
            .setPositiveButton("Play without music", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // With the path stored, the next call to next() passes the music check for
                    // this folder.
                    prefs().edit().putString(KEY_NO_MUSIC, folder).apply();
                    waiting = false;
                    next();
                }
            })
            .setNeutralButton("Choose folder", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // A new folder is checked for music/ again, since the stored choice names the
                    // old one.
                    startActivityForResult(new Intent(
                        Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
                }
            })
            .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { finish(); }
            })
            .show();
    }

    /**
     * Stores the picked folder as a file path; checking it is left to the next resume.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other request codes leave waiting as it is.
        if (request != PICK_FOLDER) return;
        // Cleared before the result is checked, so a cancelled pick also lets the next resume show
        // a dialog again.
        waiting = false;

        // A cancelled picker keeps the old folder; onResume() asks again.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;

        // Trees whose document id has no ':' give null and change nothing.
        String path = pathOf(data.getData());
        if (path == null) return;
        // apply() updates the in-memory preferences at once, so the next() run from the following
        // resume sees the new folder.
        prefs().edit().putString(KEY_FOLDER, path).apply();
    }

    // The tree document id is volume:relative/path, so the file path can be recovered.
    private static String pathOf(Uri tree) {
        // "primary:Download/Game" becomes the external storage directory plus "/Download/Game".
        String id = DocumentsContract.getTreeDocumentId(tree);
        int colon = id.indexOf(':');
        if (colon < 0) return null;

        String volume = id.substring(0, colon);
        String relative = id.substring(colon + 1);

        // Any other volume id, such as "1234-ABCD", is taken as a directory under /storage.
        String root = volume.equals("primary")
            ? Environment.getExternalStorageDirectory().getPath()
            : "/storage/" + volume; // SD cards, USB

        // An empty relative part means the volume root was picked.
        return relative.isEmpty() ? root : root + "/" + relative;
    }

    // ----- launching -----------------------------------------------------------------

    private void start(final String folder) {
        // Unpacks the assets, hands the folder and resolution to the game as files, and starts it;
        // an unpacking failure stops here with a Quit-only dialog.
        try {
            unpackShaderLibrary();
        } catch (IOException failed) {
            // Set so resumes do not run the checks while the error dialog is up.
            waiting = true;
            new AlertDialog.Builder(this)
                .setTitle("The program could not unpack itself")
                .setMessage("Its shader library could not be written to the app's own storage (" +
                    failed.getMessage() + "). Free some space and try again.")
                .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { finish(); }
                })
                .show();
            return;
        }

        // The game folder and the resolution are handed to the game as one-line files.
        File filesDir = getExternalFilesDir(null);

        // Each value is written with a newline; a failed write is ignored and the game starts
        // anyway.
        File game = new File(filesDir, "game_data.txt");
        try (OutputStream out = new FileOutputStream(game)) {
            out.write((folder + "\n").getBytes("UTF-8"));
        } catch (IOException ignored) {
        }

        File scale = new File(filesDir, "render_scale.txt");
        try (OutputStream out = new FileOutputStream(scale)) {
            // Reads the percent that Play stored just before; apply() has already updated the
            // in-memory value.
            out.write((prefs().getInt(KEY_SCALE, 100) + "\n").getBytes("UTF-8"));
        } catch (IOException ignored) {
        }

        // gameRunning is static, so any later Launcher in the same process forwards to the game
        // until the process ends.
        started = true;
        gameRunning = true;
        startActivity(new Intent(this, GameActivity.class));
        finish();
    }

    // ----- the shader library --------------------------------------------------------
    //
    // The shader library and ui_pack are copied out of the assets into the app's files.
    // A stamp of the package's last update time keeps this to once per install or update.

    private void unpackShaderLibrary() throws IOException {
        // If the package lookup fails, the marker is "0".
        long stamp = 0;
        try {
            PackageInfo self = getPackageManager().getPackageInfo(getPackageName(), 0);
            stamp = self.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException ignored) {}

        File dataDir = new File(getFilesDir(), "RTShaderLib");
        File stampFile = new File(getFilesDir(), "RTShaderLib.stamp");
        String marker = Long.toString(stamp);
        // read() trims the text, so stray whitespace in the stamp file does not force a copy.
        if (stampFile.isFile() && marker.equals(read(stampFile))) return;

        // Existing files are overwritten in place and nothing is removed first, unlike ui_pack
        // below.
        copyAssets(getAssets(), "RTShaderLib", dataDir);

        // ui_pack is replaced whole.
        File uiPack = new File(getFilesDir(), "ui_pack");
        // Deleted first, so files no longer among the assets do not remain.
        delete(uiPack);
        copyAssets(getAssets(), "ui_pack", uiPack);

        // Written only after both copies succeed; an exception skips it, so the next start copies
        // again.
        try (OutputStream out = new FileOutputStream(stampFile)) {
            out.write(marker.getBytes("UTF-8"));
        }
    }

    /**
     * Depth first, so each directory is empty before it is deleted; for a plain file or a missing
     * path, listFiles returns null and only the delete runs.
     */
    private static void delete(File path) {
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        path.delete();
    }

    // An asset folder lists its children; anything that lists none is copied as a file.
    private static void copyAssets(AssetManager assets, String from, File to) throws IOException {
        // list() returns an empty array for a file, which the check below takes as a file to copy.
        String[] children = assets.list(from);
        if (children == null || children.length == 0) {
            try (InputStream in = assets.open(from);
                 OutputStream out = new FileOutputStream(to)) {
                // Copies in 64 KiB blocks until read returns end of stream.
                byte[] block = new byte[65536];
                int got;
                while ((got = in.read(block)) > 0) out.write(block, 0, got);
            }
            return;
        }
        // Existing directories are reused; only a failed mkdirs throws.
        if (!to.isDirectory() && !to.mkdirs()) throw new IOException("cannot make " + to);
        for (String child : children) {
            // Asset paths always use '/', whatever the file system.
            copyAssets(assets, from + "/" + child, new File(to, child));
        }
    }

    /**
     * Reads the whole file as UTF-8 and trims leading and trailing whitespace from it.
     */
    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] block = new byte[256];
            int got;
            while ((got = in.read(block)) > 0) all.write(block, 0, got);
            return new String(all.toByteArray(), "UTF-8").trim();
        }
    }
}
