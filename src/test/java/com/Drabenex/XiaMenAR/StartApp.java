/*
 * Resolves the launcher activity's class by name from the launch intent, drives it to resumed,
 * then walks the decor view of any dialog still showing and prints each visible text view, and
 * names the next activity started, if one was. It asserts nothing, so it fails only when startup
 * throws.
 */
package com.Drabenex.XiaMenAR;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, as a device does: the manifest's launcher activity,
 * through the launch intent. Then prints what the screen shows. Run it with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Started " + launcher.getSimpleName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog's views are printed, not the activity's own layout.
        if (dialog != null && dialog.isShowing()) {
            print(dialog.getWindow().getDecorView());
        }
        Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // getShortClassName drops the package prefix when the class lies in the component's
            // package, e.g. .UnityActivity.
            System.out.println("Then started " + next.getComponent().getShortClassName());
        }
    }

    /**
     * Depth first in child order; buttons extend TextView and are printed too, while isShown
     * leaves out any view whose ancestor is hidden.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
