/*
 * Tests Launcher's path from the icon: the all-files-access dialog, the folder picker, the checks
 * for pak.zip and music/, and the settings dialog whose Play hands over to GameActivity. Dialogs
 * are told apart by title, and the settings dialog by its positive button reading PLAY. A Player
 * drives each step: launch, press, pick and toSettings, which is access then launch then OK then
 * pick. A new Player is built for each test. The private static helpers readConfig, writeConfig
 * and pathOf are called by reflection with exact parameter types, so their signatures must stay as
 * called here.
 */
package port.android;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static port.android.Player.dialog;
import static port.android.Player.press;
import static port.android.Player.read;
import static port.android.Player.title;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Title of the dialog shown once access is granted and a game folder is still to be chosen.
     */
    private static final String ASK_FOLDER = "Choose the folder with your game files";
    private Player player;

    @Before
    public void setUp() {
        player = new Player();
    }

    /** The settings dialog is the one with Play. */
    private static final String PLAY = "Play (press Start)";

    private static String play() {
        // Reads the latest dialog's positive button, which matches PLAY only on the settings
        // dialog.
        return dialog().getButton(BUTTON_POSITIVE).getText().toString();
    }

    // ----- the jobs ------------------------------------------------------------------

    @Test
    public void storageAccessIsAskedForAndNoticedOnReturn() {
        player.access(false);
        Launcher launcher = player.launch();
        assertEquals("Allow access to your game files", title());

        // OK opens the system's All files access screen for this package, named by the package:
        // URI.
        press(BUTTON_POSITIVE);
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:port.android"), settings.getData());

        // Access is granted between pause and resume, as when the player comes back from Settings,
        // so Launcher must check it again on resume.
        player.launcher.pause();
        player.access(true);
        player.launcher.resume();
        assertEquals(ASK_FOLDER, title());

        player.access(false);
        launcher = player.launch();
        // Refusing access closes the launcher.
        press(BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void gameFolderIsPickedAndSavedAsAPath() throws Exception {
        player.game(true, true, null);
        player.access(true);
        player.launch();
        assertEquals(ASK_FOLDER, title());

        press(BUTTON_POSITIVE);
        // A cancelled pick leaves the folder dialog up and saves no folder.
        player.pick(null);
        assertEquals(ASK_FOLDER, title());
        assertNull(player.prefs().getString("game_data", null));

        press(BUTTON_POSITIVE);
        player.pick("primary:Download/Game");
        // The tree id primary:Download/Game is kept as a file path under "game_data", not as a
        // URI.
        assertEquals(player.folder.getPath(), player.prefs().getString("game_data", null));
        assertEquals(PLAY, play());
    }

    @Test
    public void folderWithoutPakZipIsPickedAgain() throws Exception {
        player.game(false, true, null);
        player.toSettings();
        assertEquals("pak.zip is missing", title());
        // The message names the chosen folder's path.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(player.folder.getPath()));

        press(BUTTON_POSITIVE);
        // The name's case differs from pak.zip, and the folder is still accepted on the next pick.
        new File(player.folder, "Pak.zip").createNewFile();
        player.pick("primary:Download/Game");
        assertEquals(PLAY, play());
    }

    @Test
    public void missingMusicIsAskedOncePerFolder() throws Exception {
        player.game(true, false, null);
        player.toSettings();
        assertEquals("music/ is missing", title());
        // Neutral picks again; the same folder still lacks music/, so the question comes back, and
        // OK accepts it without music.
        press(BUTTON_NEUTRAL);
        player.pick("primary:Download/Game");
        assertEquals("music/ is missing", title());
        press(BUTTON_POSITIVE);
        assertEquals(PLAY, play());

        // Remembered for this folder: the next start goes straight to the settings.
        player.launch();
        assertEquals(PLAY, play());

        // Not for another folder.
        File other = new File(player.folder.getParentFile(), "Other");
        other.mkdirs();
        new File(other, "pak.zip").createNewFile();
        // Neutral on the settings dialog opens the picker; Other has pak.zip but no music/, so it
        // is asked about, and the negative button closes the launcher.
        press(BUTTON_NEUTRAL);
        player.pick("primary:Download/Other");
        assertEquals("music/ is missing", title());
        press(BUTTON_NEGATIVE);
        assertTrue(player.launcher.get().isFinishing());
    }

    @Test
    public void settingsWriteOnlyWhatChanged() throws Exception {
        // Mixed-case key with a trailing comment, plus a key the settings don't touch.
        player.game(true, true, "fps_limit=30\nMods_Menu=1 # shown\nvolume=7\n");
        // Adding a second display makes the map switch appear.
        ShadowDisplayManager.addDisplay("w480dp-h320dp");
        Launcher launcher = player.toSettings();

        List<SeekBar> bars = Player.inDialog(SeekBar.class);
        List<Switch> switches = Player.inDialog(Switch.class);
        ViewGroup column = (ViewGroup) bars.get(0).getParent();
        TextView scaleLabel = (TextView) column.getChildAt(0), limitLabel = (TextView) column.getChildAt(2);
        // Scale runs 25% + 5% per step, so 15 is 100% and 10 is 75%. The second screen is 470 x
        // 320; 75% gives 352.5 x 240, and 352.5 is cut to 352.
        assertEquals(15, bars.get(0).getMax());
        assertEquals("Resolution: 100%   470 x 320   (the screen's own)", scaleLabel.getText().toString());
        bars.get(0).setProgress(10); // truncated, not rounded
        assertEquals("Resolution: 75%   352 x 240", scaleLabel.getText().toString());

        assertEquals("Frame limit: 30 frames a second", limitLabel.getText().toString());
        // One key step takes the frame limit from the 30 stop to the next, 45.
        bars.get(1).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("Frame limit: 45 frames a second", limitLabel.getText().toString());

        assertEquals("Mod menu", switches.get(0).getText().toString());
        assertEquals("Map on second screen", switches.get(1).getText().toString());
        assertTrue(switches.get(1).isChecked());
        switches.get(0).setChecked(false);

        press(BUTTON_POSITIVE);
        // Changed keys are rewritten as key=value in lower case, dropping the old line's comment,
        // and volume stays as it was. The scale goes to the preferences, not to config.txt.
        assertEquals("fps_limit=45\nmods_menu=0\nvolume=7\n", read(new File(player.folder, "config.txt")));
        assertEquals(75, player.prefs().getInt("render_scale", 0));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void settingsButtonsAndTheStartKey() throws Exception {
        player.game(true, true, null);
        player.toSettings();
        // One display: no second-screen switch.
        assertEquals(1, Player.inDialog(Switch.class).size());

        press(BUTTON_NEUTRAL);
        player.pick("primary:Download/Game");
        assertEquals(PLAY, play());
        press(BUTTON_NEGATIVE);
        assertTrue(player.launcher.get().isFinishing());

        Launcher launcher = player.launch();
        // Start acts on release only: the down event alone starts nothing.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        Player.idle();
        assertFalse(launcher.isFinishing());
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START));
        Player.idle();
        assertEquals(GameActivity.class.getName(),
            shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // Nothing was moved, so no config.txt was written.
        assertFalse(new File(player.folder, "config.txt").exists());
    }

    @Test
    public void aConfigThatCannotBeWrittenIsToldOfAndTheGameStarts() throws Exception {
        player.game(true, true, null);
        // A directory with the file's name makes the write fail. The toast names the full path,
        // and Play still goes on and closes the launcher.
        new File(player.folder, "config.txt").mkdir(); // a folder, so the file cannot be written
        Launcher launcher = player.toSettings();
        Player.inDialog(Switch.class).get(0).setChecked(false);
        press(BUTTON_POSITIVE);
        assertEquals("The settings could not be written to " + player.folder.getPath()
            + "/config.txt. The game starts with the ones it had.", ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void playUnpacksWritesTheHandOverFilesAndStartsTheGame() throws Exception {
        player.game(true, true, null);
        Launcher launcher = player.toSettings();
        press(BUTTON_POSITIVE);

        // Play unpacks the bundled folders into internal storage. It writes the folder path and
        // the scale, each with a newline, into the external files dir for the game to read, then
        // starts it.
        assertTrue(new File(launcher.getFilesDir(), "RTShaderLib/placeholder.txt").isFile());
        assertTrue(new File(launcher.getFilesDir(), "ui_pack/placeholder.txt").isFile());
        File handed = launcher.getExternalFilesDir(null);
        assertEquals(player.folder.getPath() + "\n", read(new File(handed, "game_data.txt")));
        assertEquals("100\n", read(new File(handed, "render_scale.txt")));
        assertEquals(GameActivity.class.getName(),
            shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // Opened again while the game runs: the game comes back.
        Launcher again = player.launch();
        Intent back = shadowOf(again).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(again.isFinishing());
    }

    @Test
    public void aFailedUnpackShowsItsDialog() throws Exception {
        player.game(true, true, null);
        Launcher launcher = player.toSettings();
        // A file where the shader library's folder goes.
        new File(launcher.getFilesDir(), "RTShaderLib").createNewFile();
        press(BUTTON_POSITIVE);
        assertEquals("The program could not unpack itself", title());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        press(BUTTON_POSITIVE);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void unpackingRunsOncePerInstallOrUpdate() throws Exception {
        player.game(true, true, null);
        File placeholder = new File(player.toSettings().getFilesDir(), "ui_pack/placeholder.txt");
        press(BUTTON_POSITIVE);
        placeholder.delete();

        // Clears the running flag so the launch shows the dialogs instead of bringing the game
        // back.
        Player.leaveGame();
        player.launch();
        press(BUTTON_POSITIVE);
        // The deleted placeholder stays gone, so the second Play did not unpack again.
        assertFalse(placeholder.exists());

        // An update.
        shadowOf(player.context.getPackageManager())
            .getInternalMutablePackageInfo(player.context.getPackageName()).lastUpdateTime += 1000;
        Player.leaveGame();
        player.launch();
        press(BUTTON_POSITIVE);
        assertTrue(placeholder.exists());
    }

    // ----- the rules the jobs rest on ------------------------------------------------

    @Test
    public void theFrameLimitStartsAtTheNearestStopAndIsKeptUnlessMoved() throws Exception {
        player.game(true, true, "fps_limit=0\n");
        player.toSettings();
        SeekBar frames = Player.inDialog(SeekBar.class).get(1);
        // 0 means no limit and sits on the last stop.
        assertEquals(frames.getMax(), frames.getProgress()); // the last stop, no limit
        press(BUTTON_NEGATIVE);

        File config = player.game(true, true, "fps_limit=5\n");
        player.launch();
        ViewGroup column = (ViewGroup) Player.inDialog(SeekBar.class).get(1).getParent();
        // 5 is shown at the nearest stop, 15. Because the bar was not moved, Play keeps the 5 in
        // the file.
        assertEquals("Frame limit: 15 frames a second", ((TextView) column.getChildAt(2)).getText().toString());
        press(BUTTON_POSITIVE);
        assertEquals("fps_limit=5\n", read(new File(config, "config.txt")));
    }

    private int readConfig(String text) throws Exception {
        File config = new File(player.folder, "config.txt");
        // null deletes config.txt. The call then reads fps_limit from the folder with -1 as the
        // fallback.
        if (text == null) config.delete(); else Player.write(config, text);
        return ReflectionHelpers.callStaticMethod(Launcher.class, "readConfig",
            ClassParameter.from(String.class, player.folder.getPath()),
            ClassParameter.from(String.class, "fps_limit"), ClassParameter.from(int.class, -1));
    }

    @Test
    public void configReading() throws Exception {
        player.game(true, true, null);
        assertEquals(-1, readConfig(null));
        // Comments, case and spaces; a value out of 0..1000 is passed over.
        assertEquals(30, readConfig("# fps_limit=90\nFPS_LIMIT = 2000\n fps_limit = 30 # mine\nfps_limit=45"));
        // A value that is not a number gives the fallback.
        assertEquals(-1, readConfig("fps_limit=fast\nfps_limit=30\n"));
    }

    private void writeConfig(int value) {
        // Arguments are folder, key, new value, the default 60, and the text for the comment line
        // written above a new entry.
        ReflectionHelpers.callStaticMethod(Launcher.class, "writeConfig",
            ClassParameter.from(String.class, player.folder.getPath()),
            ClassParameter.from(String.class, "fps_limit"), ClassParameter.from(int.class, value),
            ClassParameter.from(int.class, 60), ClassParameter.from(String.class, "frames."));
    }

    @Test
    public void configRewriting() throws Exception {
        File config = new File(player.game(true, true, null), "config.txt");
        writeConfig(60);
        // Writing the default into a missing file creates no file.
        assertFalse(config.exists()); // the default into a missing file

        writeConfig(30);
        // A new file gets "# key: text" and then key=value.
        assertEquals("# fps_limit: frames.\nfps_limit=30\n", read(config));

        Player.write(config, "# fps_limit=1\r\nvolume=7\r\nFps_Limit=30\nfps_limit=45\n\n");
        writeConfig(0);
        // CRLF endings become LF and the trailing empty line goes. The commented line is kept,
        // only the first matching key (any case) is replaced with a lower-case key, and the later
        // fps_limit=45 stays.
        assertEquals("# fps_limit=1\nvolume=7\nfps_limit=0\nfps_limit=45\n", read(config));
    }

    private static String pathOf(String treeId) {
        // Builds a tree URI from the external-storage documents authority, as the picker returns
        // it.
        return ReflectionHelpers.callStaticMethod(Launcher.class, "pathOf", ClassParameter.from(Uri.class,
            DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", treeId)));
    }

    @Test
    public void treeIdsBecomePaths() {
        String storage = Environment.getExternalStorageDirectory().getPath();
        assertEquals(storage + "/Download/Game", pathOf("primary:Download/Game"));
        // The primary volume maps to the external storage directory, and an empty path gives the
        // directory itself. Any other volume id maps under /storage, and an id without a colon
        // gives null.
        assertEquals(storage, pathOf("primary:"));
        assertEquals("/storage/1A2B-3C4D/Games/Mine", pathOf("1A2B-3C4D:Games/Mine"));
        assertNull(pathOf("home"));
    }
}
