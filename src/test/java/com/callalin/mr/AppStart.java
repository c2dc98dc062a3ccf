/*
 * Robolectric entry point that starts MRActivity the way the launcher would and prints the dialog
 * it shows. It then presses the dialog's positive button and reports whether the activity is
 * finishing. launch is shared with MRActivityTest. It builds the launcher intent from the
 * manifest, runs the activity through setup and drains the main looper, so posted work has run
 * before callers inspect the screen.
 */
package com.callalin.mr;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app as the launcher does and prints what the screen shows: mvn -B test -Dtest=AppStart */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Resolves the manifest's launcher entry and starts that activity through its whole start. */
    static ActivityController<MRActivity> launch() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // get(0) throws IndexOutOfBoundsException if the package declares no launcher activity,
        // and when there are several, the first match is used.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        ActivityController<MRActivity> controller = Robolectric.buildActivity(MRActivity.class, intent).setup();
        // Runs tasks posted to the main looper during setup so that their effects are visible to
        // the caller.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() {
        MRActivity activity = launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Launched " + activity.getComponentName().flattenToShortString());
        System.out.println("Dialog title:   " + shadowOf(dialog).getTitle());
        System.out.println("Dialog message: " + shadowOf(dialog).getMessage());
        System.out.println("Dialog button:  " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The click only posts its handling, so the looper is idled before isFinishing is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Pressed Quit; activity finished: " + activity.isFinishing());
    }
}
