// Stand-in for the native engine's host: a Robolectric shadow of android.app.NativeActivity.
// It does NativeActivity's Java part (the window's content view, then Activity.onCreate) and
// loads no native code, as there is no engine library under Robolectric.
package port.stubs;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @RealObject private NativeActivity activity;

    /**
     * Unlike NativeActivity.onCreate, this does not take the window's surface or input queue, so
     * input and drawing stay with the ordinary view path.
     */
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // NativeActivity gives the window a view of its own, which the engine draws behind.
        View content = new View(activity);
        content.setFocusable(true);
        activity.setContentView(content);
        content.requestFocus();
        reflector(ActivityReflector.class, activity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct void onCreate(Bundle savedInstanceState);
    }
}
