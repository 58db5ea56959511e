/*
 * Opens either the system location settings screen or this app's details settings screen for a
 * result. Each method returns false when the activity is null or when nothing can handle the
 * intent.
 */
package com.sensetime.argo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class SystemRouter {
    /**
     * Distinct request codes let onActivityResult tell which settings screen returned.
     */
    private final static int REQUEST_CODE_LOCATION_SETTING = 2000;
    private final static int REQUEST_CODE_SETTING = 2001;

    public static boolean startLocationSetting(Activity activity) {
        if (activity == null) {
            return false;
        }

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTING);
            return true;
        }
        return false;
    }

    public static boolean startSystemSetting(Activity activity) {
        if (activity == null) {
            return false;
        }

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        // A "package:" URI with this app's package name makes the details screen open on this app.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, REQUEST_CODE_SETTING);
            return true;
        }
        return false;
    }
}
