// Stand-in for the phone's home screen. Under Robolectric, the stand-in for the phone, it taps the
// program's icon: Launcher starts from its launcher intent, and what the player is shown is printed.
// The phone is a new one: it has external storage, and "All files access" is not yet given.
// Started by the README's start command (mvn -q test -Dtest=HomeScreen).
package port.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    @Test
    public void tapTheIcon() throws ClassNotFoundException {
        Context phone = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(phone.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), phone.getPackageName(),
            AppOpsManager.MODE_ERRORED);

        Intent icon = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
        System.out.println("Started: " + icon.getComponent().getClassName());
        // Unlike a real home screen, which hands the intent to the system, this builds the
        // activity straight from the class the intent names and runs it to resume.
        Robolectric.buildActivity(Class.forName(icon.getComponent().getClassName())
            .asSubclass(Activity.class), icon).setup();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        System.out.println("Shown: " + shown.getTitle() + "\n\n" + shown.getMessage() + "\n");
        for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
                                      AlertDialog.BUTTON_NEGATIVE }) {
            CharSequence text = dialog.getButton(button).getText();
            if (text.length() > 0) System.out.println("  [" + text + "]");
        }
    }
}
