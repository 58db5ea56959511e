package com.yasirkula.unity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Stand-in for the Unity runtime-permissions plug-in, which no registry serves. It shows no
 * dialog: it answers at once from the device's permission state, granted only when the activity
 * holds every permission asked.
 */
public class RuntimePermissions {

    public interface PermissionResult {
        void onResult(boolean granted);
    }

    public static void RequestPermission(String[] permissions, Activity activity, PermissionResult result, String requestCode) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        Log.i("RuntimePermissions", "request " + requestCode + " granted " + granted);
        result.onResult(granted);
    }
}
