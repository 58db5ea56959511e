/*
 * Shows or hides an activity's status bar through window fullscreen flags, reports whether it is
 * currently hidden, and reads the platform status bar height in pixels.
 */
package com.sensetime.argo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarHelper {

    public static void controlStatusBar(Activity activity, boolean show) {
        if (activity == null) {
            return;
        }

        final Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        // The flag change is posted to the decor view so it runs on that view's UI thread, even
        // when the caller is on another thread.
        window.getDecorView().post(() -> {
            if (show) {
                // Showing sets FORCE_NOT_FULLSCREEN and clears FULLSCREEN; hiding does the
                // reverse, so this method never leaves both set.
                window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        });
    }

    public static boolean isStatusBarHidden(Activity activity) {
        if (activity == null) {
            // A missing activity or window is reported as hidden.
            return true;
        }

        Window window = activity.getWindow();
        if (window == null) {
            return true;
        }

        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * Returns the integer pixel size as a float, or 0 when the system has no such dimension.
     */
    public static float statusBarHeight(Activity activity) {
        return getInternalDimensionSize(activity, "status_bar_height");
    }

    private static int getInternalDimensionSize(Context context, String key) {
        int result = 0;
        try {
            @SuppressLint({"DiscouragedApi", "InternalInsetResource"})
            int resourceId = Resources.getSystem().getIdentifier(key, "dimen", "android");
            if (resourceId > 0) {
                int sizeOne = context.getResources().getDimensionPixelSize(resourceId);
                int sizeTwo = Resources.getSystem().getDimensionPixelSize(resourceId);

                // Takes the system size when it is at least the app's size. Otherwise it rescales
                // the app size by the density ratio, rounding half away from zero; for example 72
                // * 2 / 3 = 48.0 gives 48.
                if (sizeTwo >= sizeOne) {
                    result = sizeTwo;
                } else {
                    float densityOne = context.getResources().getDisplayMetrics().density;
                    float densityTwo = Resources.getSystem().getDisplayMetrics().density;
                    float f = sizeOne * densityTwo / densityOne;
                    result = (int) ((f >= 0) ? (f + 0.5f) : (f - 0.5f));
                }
            }
        } catch (Resources.NotFoundException e) {
            result = 0;
        }
        return result;
    }
}
