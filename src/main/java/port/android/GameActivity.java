package port.android;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.Presentation;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.nio.charset.StandardCharsets;

// The activity the game runs in.
//   - Fullscreen: the system bars are hidden whenever the window has focus.
//   - Back moves the task to the back instead of finishing, so the game keeps its state.
//   - When the game asks for it, a Presentation on a second display gives the engine a
//     surface for the map and passes taps on it back.
public final class GameActivity extends NativeActivity {

    private boolean foreground;
    private DisplayManager.DisplayListener displayListener;
    // Whether the game asked for the second screen.
    private boolean secondWanted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android 13 on, back is handled through this callback: leave the game
        // running instead of closing it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> moveTaskToBack(true));
        }
        hideSystemBars();
    }

    private void hideSystemBars() {
        Window window = getWindow();
        window.setDecorFitsSystemWindows(false);
        WindowInsetsController controller = window.getInsetsController();
        // With no controller the window still draws under the bars, but the bars stay visible.
        if (controller == null) {
            return;
        }
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.systemBars());
    }

    // ----- in-game text entry -------------------------------------------------------
    //
    // The game asks for text through startTextEntry() and then polls textEntryState()
    // and textEntryText(). The state crosses threads, so it is held under `this`, and
    // the dialog is built on the UI thread.

    private static final int ENTRY_PENDING  = 0;
    private static final int ENTRY_OK       = 1;
    private static final int ENTRY_CANCELED = 2;

    // Canceled until a request arrives, so there is never a leftover answer to find.
    private int entryState = ENTRY_CANCELED;
    private String entryText = "";

    public void startTextEntry(final String title, final String text,
                               final String initial, final int maxLength) {
        synchronized (this) {
            // The state goes back to pending before any UI work, so a poll that comes right after
            // this call never sees the answer to the previous request.
            entryState = ENTRY_PENDING;
            // Until an answer arrives, and after a cancel, textEntryText() returns the initial
            // text.
            entryText = initial;
        }

        runOnUiThread(() -> {
            final EditText field = new EditText(this);
            field.setSingleLine(true);
            field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
            field.setText(initial);
            // The text is selected after it is set, so typing replaces the initial text instead of
            // adding to it.
            field.selectAll();
            field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                                | EditorInfo.IME_ACTION_DONE);

            final AlertDialog dialog = new AlertDialog.Builder(this,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title)
                .setMessage(text)
                .setView(field)
                .setPositiveButton(android.R.string.ok,
                    (d, which) -> answer(ENTRY_OK, field.getText().toString()))
                .setNegativeButton(android.R.string.cancel,
                    (d, which) -> answer(ENTRY_CANCELED, null))
                .setOnCancelListener(d -> answer(ENTRY_CANCELED, null))
                .create();

            // The keyboard's Done key submits the text like OK.
            TextView.OnEditorActionListener submit = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId != EditorInfo.IME_ACTION_DONE) {
                        return false;
                    }
                    answer(ENTRY_OK, field.getText().toString());
                    // The answer is recorded before the dialog is dismissed. Any later listener
                    // call then finds the request already answered.
                    dialog.dismiss();
                    return true;
                }
            };
            field.setOnEditorActionListener(submit);

            // The keyboard opens together with the dialog.
            dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
            field.requestFocus();
        });
    }

    // Only the first answer to a request counts.
    private synchronized void answer(int state, String text) {
        if (entryState != ENTRY_PENDING) {
            return;
        }
        entryState = state;
        if (text != null) {
            entryText = text;
        }
    }

    public synchronized int textEntryState() {
        return entryState;
    }

    public synchronized byte[] textEntryText() {
        return entryText.getBytes(StandardCharsets.UTF_8);
    }

    public void setSecondScreen(boolean on) {
        runOnUiThread(() -> {
            // Runs on the UI thread, like the lifecycle callbacks, so secondWanted and the
            // presentation are touched from one thread only.
            secondWanted = on;
            // Displays added or removed later are picked up too. The listener is added
            // only once the game has asked for the second screen.
            if (on && displayListener == null) {
                displayListener = new DisplayManager.DisplayListener() {
                    public void onDisplayAdded(int id)   { updateSecondScreen(); }
                    public void onDisplayRemoved(int id) { updateSecondScreen(); }
                    public void onDisplayChanged(int id) {}
                };
                // A null handler delivers the callbacks on this thread's looper, which is the UI
                // thread here. Turning the option off later keeps the listener;
                // updateSecondScreen() then removes the presentation.
                getSystemService(DisplayManager.class).registerDisplayListener(displayListener, null);
            }
            updateSecondScreen();
        });
    }

    // ----- the map's screen ----------------------------------------------------------

    private Presentation second;

    private Display secondDisplay() {
        DisplayManager dm = getSystemService(DisplayManager.class);

        // The display this activity is on is never the second one.
        int mainId = getDisplay() != null ? getDisplay().getDisplayId() : Display.DEFAULT_DISPLAY;

        // A presentation display first.
        for (Display d : dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            if (d.getDisplayId() != mainId) return d;
        }
        // Otherwise any other display that is not private.
        for (Display d : dm.getDisplays()) {
            if (d.getDisplayId() == mainId) continue;
            if ((d.getFlags() & Display.FLAG_PRIVATE) != 0) continue;
            return d;
        }
        return null;
    }

    private void updateSecondScreen() {
        // Only while the game is wanted there and in the foreground.
        Display target = (secondWanted && foreground) ? secondDisplay() : null;

        // The current presentation is dropped when there is no target, when the target is a
        // different display, or when it is no longer showing. Because second is then null, a new
        // one is built below for the new target.
        if (second != null && (target == null
                || second.getDisplay().getDisplayId() != target.getDisplayId()
                || !second.isShowing())) {
            second.dismiss();
            second = null;
        }

        if (target != null && second == null) {
            Presentation p = new Presentation(this, target);
            // Back on the second display does not close the map.
            p.setCancelable(false);
            Window w = p.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                       WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            SurfaceView view = new SurfaceView(p.getContext());
            view.getHolder().addCallback(new SurfaceHolder.Callback() {
                public void surfaceCreated(SurfaceHolder h) {
                    // The surface is handed over in surfaceChanged().
                }
                // This can run more than once for the same surface, on every size or format
                // change. The engine gets the surface again each time.
                public void surfaceChanged(SurfaceHolder h, int fmt, int w, int height) {
                    tellEngine(h.getSurface());
                }
                public void surfaceDestroyed(SurfaceHolder h) {
                    // The engine is told before the surface is released, so it stops drawing to
                    // it.
                    tellEngine(null);
                }
            });

            // A short touch that stays within the touch slop is a tap and goes to the engine.
            final int slop = ViewConfiguration.get(this).getScaledTouchSlop();
            view.setOnTouchListener(new View.OnTouchListener() {
                private float downX, downY;
                public boolean onTouch(View v, MotionEvent e) {
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        downX = e.getX();
                        downY = e.getY();
                    } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                            && e.getEventTime() - e.getDownTime() < 500
                            && Math.abs(e.getX() - downX) <= slop && Math.abs(e.getY() - downY) <= slop) {
                        try { secondTap(e.getX(), e.getY()); }
                        catch (UnsatisfiedLinkError ignored) {}
                    }
                    // Every event is consumed. Without the DOWN the view would not receive the
                    // matching UP.
                    return true;
                }
            });
            p.setContentView(view);
            try { p.show(); } catch (WindowManager.InvalidDisplayException e) {
                // second stays null, so the next display event or onStart() tries again.
                return; // the display went away before the show
            }
            second = p;

            // The second screen is fullscreen too.
            w.setDecorFitsSystemWindows(false);
            WindowInsetsController c = w.getInsetsController();
            if (c != null) {
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.systemBars());
            }
        }
    }

    private static void tellEngine(Surface surface) {
        // The native side may not be loaded yet.
        try { secondSurface(surface); } catch (UnsatisfiedLinkError ignored) {}
    }

    private static native void secondTap(float x, float y);
    private static native void secondSurface(Surface surface);

    @Override
    protected void onStart() {
        super.onStart();
        foreground = true;
        updateSecondScreen();
    }

    @Override
    protected void onStop() {
        // Cleared before the update, so the presentation is dismissed while the activity is
        // stopped.
        foreground = false;
        updateSecondScreen();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (displayListener != null) {
            // The listener holds this activity, so it is unregistered before the activity goes
            // away.
            getSystemService(DisplayManager.class).unregisterDisplayListener(displayListener);
            displayListener = null;
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    @Override
    public void onBackPressed() {
        // Leave, don't close: see the class comment.
        moveTaskToBack(true);
    }
}
