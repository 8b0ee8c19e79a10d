/*
 * Tests GameActivity under Robolectric, starting each test from a game that Player has set up,
 * launched through Launcher and started with Play. The text-entry tests call startTextEntry,
 * answer the dialog it opens, and read the result back through textEntryState and textEntryText.
 * The map tests add a second display, call setSecondScreen, and take the Presentation that
 * appears. They then feed its SurfaceView surface callbacks and touches, and check what the
 * ShadowGameActivity stub recorded. showMap sets the display field that later assertions compare
 * against, so it must run before them.
 */
package port.android;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static port.android.Player.dialog;
import static port.android.Player.idle;
import static port.android.Player.press;
import static port.android.Player.views;

import android.app.Presentation;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManagerGlobal;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.window.WindowOnBackInvokedDispatcher;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import port.stubs.ShadowGameActivity;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private ActivityController<GameActivity> controller;
    private GameActivity game;
    /**
     * Id of the display that showMap added; it is set nowhere else, so checks on it need showMap
     * first.
     */
    private int display;

    @Before
    public void setUp() throws Exception {
        // Player's constructor clears Launcher's static gameRunning flag and the stub's static
        // surface and tap records, which would otherwise carry over from an earlier test in the
        // same sandbox.
        Player player = new Player();
        // Game folder with pak.zip and music/ and no config.txt, so Launcher goes straight from
        // the folder pick to its settings dialog.
        player.game(true, true, null);
        player.toSettings();
        // Presses Play and builds GameActivity from the intent Launcher started, taking it through
        // create and resume, so every test begins with a running game.
        controller = player.play();
        game = controller.get();
    }

    private static String text(GameActivity game) {
        // The entered text comes back as bytes and is read as UTF-8 here.
        return new String(game.textEntryText(), StandardCharsets.UTF_8);
    }

    // ----- the jobs ------------------------------------------------------------------

    @Test
    public void systemBarsAreHiddenOnCreateAndOnFocus() {
        WindowInsetsController bars = game.getWindow().getInsetsController();
        // A zero result after masking with systemBars() means the status and navigation bars were
        // both asked to hide.
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());

        // The bars are shown first, so the assertion below passes only if regaining focus hides
        // them again.
        bars.show(WindowInsets.Type.systemBars());
        game.onWindowFocusChanged(true);
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
    }

    @Test
    public void backLeavesTheGameRunning() {
        // The older back path moves the task to the back instead of finishing, so the game keeps
        // its state.
        game.onBackPressed();
        assertTrue(shadowOf(game).isTaskMovedToBack());
        assertFalse(game.isFinishing());

        // From Android 13 on, back reaches the callback of an app that opts in to it.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        // A new activity is built after the flag is set, because the one from setUp was created
        // before it.
        GameActivity again = Robolectric.buildActivity(GameActivity.class).setup().get();
        WindowOnBackInvokedDispatcher back =
            again.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        // Calls the registered callback as the system would on a back gesture; it must also move
        // the task back without finishing.
        back.getTopCallback().onBackInvoked();
        assertTrue(shadowOf(again).isTaskMovedToBack());
        assertFalse(again.isFinishing());
    }

    /** The engine asks for text: pending until answered. */
    private EditText ask(String initial) {
        // Arguments are title, message, initial text and a maximum length of 8. From the
        // assertions in this file, state 0 means pending, 1 means answered with OK or Done, and 2
        // means cancelled.
        game.startTextEntry("Name", "Your hero's name", initial, 8);
        assertEquals(0, game.textEntryState());
        // Runs the main looper so that any posted work for the dialog is done before its field is
        // looked up.
        idle();
        return Player.inDialog(EditText.class).get(0);
    }

    @Test
    public void textEntryAsksAndAnswers() {
        EditText field = ask("Hero");
        assertEquals("Name", Player.title());
        assertEquals("Your hero's name", shadowOf(dialog()).getMessage().toString());
        assertEquals("Hero", field.getText().toString());
        // The whole initial text is selected, 0 to 4 for "Hero", so typing replaces it.
        assertEquals(0, field.getSelectionStart());
        assertEquals(4, field.getSelectionEnd());
        field.setText("Alexander the Great");
        press(BUTTON_POSITIVE);
        assertEquals(1, game.textEntryState());
        // "Alexander the Great" is cut to its first 8 characters, giving "Alexande".
        assertEquals("Alexande", text(game)); // the length limit

        // Done on the keyboard answers like OK: the dialog closes and the typed text is kept.
        ask("Mira").onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertFalse(dialog().isShowing());
        assertEquals(1, game.textEntryState());
        assertEquals("Mira", text(game));

        ask("Hero");
        // The negative button and a cancel both end in state 2.
        press(BUTTON_NEGATIVE);
        assertEquals(2, game.textEntryState());
        ask("Hero");
        dialog().cancel();
        idle();
        assertEquals(2, game.textEntryState());
    }

    @Test
    public void theMapGoesToTheSecondScreen() {
        Presentation map = showMap();
        assertTrue(map.isShowing());
        assertEquals(display, map.getDisplay().getDisplayId());

        SurfaceView view = views(map.getWindow().getDecorView(), SurfaceView.class).get(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder given = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };
        // Only surfaceChanged and surfaceDestroyed are invoked, with a holder whose getSurface
        // returns the test's own surface. 1 and 480 x 320 are the format, width and height passed.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceChanged(given, 1, 480, 320);
        // surfaceChanged hands the holder's surface to the engine's secondSurface.
        assertSame(surface, ShadowGameActivity.surface);

        // Down at (10, 10) and up 100 ms later at (12, 14) counts as a tap, and the engine gets
        // the up position.
        touch(view, 100, 12, 14);
        assertEquals(1, ShadowGameActivity.taps.size());
        assertEquals(12f, ShadowGameActivity.taps.get(0)[0], 0f);
        assertEquals(14f, ShadowGameActivity.taps.get(0)[1], 0f);

        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(given);
        assertNull(ShadowGameActivity.surface);
        // Two calls: the surface from surfaceChanged, then null from surfaceDestroyed.
        assertEquals(2, ShadowGameActivity.surfaceCalls);

        game.setSecondScreen(false);
        idle();
        assertFalse(map.isShowing());

        // The display listener is dropped on destroy.
        Object listener = ReflectionHelpers.getField(game, "displayListener");
        assertTrue(registered(listener));
        controller.pause().stop().destroy();
        assertFalse(registered(listener));
    }

    private static boolean registered(Object listener) {
        // Walks DisplayManagerGlobal's private mDisplayListeners list and compares each delegate's
        // mListener by identity. This depends on framework field names, not on any public API.
        List<?> all = ReflectionHelpers.getField(DisplayManagerGlobal.getInstance(), "mDisplayListeners");
        for (Object delegate : all) {
            if (ReflectionHelpers.getField(delegate, "mListener") == listener) return true;
        }
        return false;
    }

    // ----- the rules they rest on ----------------------------------------------------

    @Test
    public void onlyTheFirstAnswerCounts() {
        EditText field = ask("Hero");
        field.setText("Mira");
        // Done answers first, so the cancel that follows must change neither the state nor the
        // text.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        dialog().cancel();
        idle();
        assertEquals(1, game.textEntryState());
        assertEquals("Mira", text(game));

        // After a cancel the initial text stands, whatever was typed.
        ask("Rook").setText("Zed");
        dialog().cancel();
        idle();
        // This press reaches the dialog already closed by the cancel, and state 2 stays, so a
        // later answer is ignored.
        press(BUTTON_POSITIVE);
        assertEquals(2, game.textEntryState());
        // After a cancel, the text given back is the initial "Rook", not the typed "Zed".
        assertEquals("Rook", text(game));
    }

    @Test
    public void aLongOrMovedTouchIsNoTap() {
        SurfaceView view = views(showMap().getWindow().getDecorView(), SurfaceView.class).get(0);
        // 600 ms is too long for a tap, and a 50 px move within 100 ms is too far, so the limits
        // lie between 100 and 600 ms, and between the 2 to 4 px move of the tap test and 50 px.
        touch(view, 600, 10, 10);
        touch(view, 100, 60, 10);
        assertTrue(ShadowGameActivity.taps.isEmpty());
    }

    @Test
    public void theMapFollowsTheLifecycleAndTheDisplays() {
        Presentation map = showMap();

        // Stopping dismisses the map; resuming shows a new Presentation, not the old one.
        controller.pause().stop();
        assertFalse(map.isShowing());
        controller.restart().resume();
        idle();
        Presentation back = (Presentation) ShadowDialog.getLatestDialog();
        assertNotSame(map, back);
        assertTrue(back.isShowing());

        // Removing the display closes the map, and a newly added display gets a new one on its own
        // id.
        ShadowDisplayManager.removeDisplay(display);
        idle();
        assertFalse(back.isShowing());
        int added = ShadowDisplayManager.addDisplay("w480dp-h320dp");
        idle();
        Presentation again = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals(added, again.getDisplay().getDisplayId());
    }

    /** The game asks for the map on a second display, which is added first. */
    private Presentation showMap() {
        // The display is added before setSecondScreen, so a second screen is already there when
        // the game asks for the map.
        display = ShadowDisplayManager.addDisplay("w480dp-h320dp");
        game.setSecondScreen(true);
        idle();
        return (Presentation) ShadowDialog.getLatestDialog();
    }

    /** A touch on the map: down at (10, 10), up after the time given at (x, y). */
    private static void touch(SurfaceView view, long time, float x, float y) {
        // obtain takes down time, event time, action, x, y and meta state. The down event is at
        // time 0 and the up event at the given time, so the press lasts that many milliseconds.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_UP, x, y, 0));
    }
}
