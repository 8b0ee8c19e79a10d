// Stand-in for the native engine's side of GameActivity: its native methods secondSurface()
// and secondTap() keep what the engine would receive, so that a run can see it.
package port.stubs;

import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import port.android.GameActivity;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowNativeActivity {

    /** The map's surface the engine draws to now; null when it has none. */
    public static Surface surface;
    /** How often the engine was handed a surface or null. */
    public static int surfaceCalls;
    /** The taps the engine received, as {x, y}. */
    public static final List<float[]> taps = new ArrayList<>();

    @Implementation
    protected static void secondSurface(Surface given) {
        surface = given;
        surfaceCalls++;
    }

    @Implementation
    protected static void secondTap(float x, float y) {
        // Only records the tap; nothing reaches an engine, and the list grows until reset() clears
        // it.
        taps.add(new float[] { x, y });
    }

    public static void reset() {
        surface = null;
        surfaceCalls = 0;
        taps.clear();
    }
}
