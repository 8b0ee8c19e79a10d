/*
 * Helpers that let the tests act as the player: set the All files access mode, build a game folder
 * on external storage, launch Launcher from its launcher intent, press dialog buttons and answer
 * the folder picker. They share the ActivityController from the latest launch. pick and play read
 * the next activity Launcher started, so each must follow the action that started it. Dialogs are
 * always the latest one Robolectric recorded.
 */
package port.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import port.stubs.ShadowGameActivity;

/** Drives Launcher as a player would, on a game folder under the external storage directory. */
final class Player {

    /**
     * The Robolectric application, also used by Launcher for its package, preferences and app ops.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /** The folder the picker gives for primary:Download/Game. */
    final File folder;
    /**
     * Controller of the latest launch(); pick, toSettings and play act on it.
     */
    ActivityController<Launcher> launcher;

    Player() {
        // Registers an external storage directory before folder is derived from it.
        ShadowEnvironment.addExternalDir("storage");
        folder = new File(Environment.getExternalStorageDirectory(), "Download/Game");
        // Static state outlives a test in the same sandbox.
        leaveGame();
        ShadowGameActivity.reset();
    }

    /** The game is no longer running, so Launcher asks again instead of bringing it back. */
    static void leaveGame() {
        ReflectionHelpers.setStaticField(Launcher.class, "gameRunning", false);
    }

    /** Switches "All files access" on or off, as the system's Settings screen does. */
    void access(boolean on) {
        // MODE_ERRORED stands for access switched off.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName(),
            on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Makes the game folder with what is asked for; config may be null. */
    File game(boolean pak, boolean music, String config) throws IOException {
        folder.mkdirs();
        if (pak) new File(folder, "pak.zip").createNewFile();
        if (music) new File(folder, "music").mkdir();
        if (config != null) write(new File(folder, "config.txt"), config);
        return folder;
    }

    /** Starts Launcher as the home screen's icon does. */
    Launcher launch() {
        Intent icon = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup takes the activity through create to resume, so its first dialog is up when this
        // returns.
        launcher = Robolectric.buildActivity(Launcher.class, icon).setup();
        return launcher.get();
    }

    static AlertDialog dialog() {
        // The cast fails if the latest dialog is not an AlertDialog, such as the map's
        // Presentation.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        // Runs the main looper so that work posted by the click, such as the next dialog, is done
        // first.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the document-tree picker Launcher opened: a tree id, or null to cancel. */
    void pick(String treeId) {
        // Takes the next started intent, which must be the picker, so this is called right after
        // the press that opens it.
        Intent asked = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
        Intent picked = treeId == null ? null : new Intent().setData(DocumentsContract.buildTreeDocumentUri(
            "com.android.externalstorage.documents", treeId));
        // Pausing before the result and resuming after it follows the order of a real return from
        // the picker.
        launcher.pause();
        shadowOf(launcher.get()).receiveResult(asked,
            treeId == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        launcher.resume();
    }

    /** From the icon to the settings dialog, with access and the game folder picked. */
    Launcher toSettings() {
        access(true);
        launch();
        press(AlertDialog.BUTTON_POSITIVE);
        pick("primary:Download/Game");
        return launcher.get();
    }

    /** Presses Play, and starts the game from the intent Launcher gave. */
    ActivityController<GameActivity> play() {
        press(AlertDialog.BUTTON_POSITIVE);
        // Building GameActivity from this intent passes on whatever Launcher put into it.
        Intent game = shadowOf(launcher.get()).getNextStartedActivity();
        return Robolectric.buildActivity(GameActivity.class, game).setup();
    }

    SharedPreferences prefs() {
        // The preference file name must match the one Launcher writes.
        return context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }

    /** The views of a kind inside a dialog or a window, in order. */
    static <T extends View> List<T> views(View root, Class<T> kind) {
        // Depth-first, parent before children, so list indexes follow the layout order that tests
        // like get(0) rely on.
        List<T> found = new ArrayList<>();
        if (kind.isInstance(root)) found.add(kind.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), kind));
        }
        return found;
    }

    static <T extends View> List<T> inDialog(Class<T> kind) {
        return views(dialog().getWindow().getDecorView(), kind);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
