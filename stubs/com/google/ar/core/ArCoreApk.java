package com.google.ar.core;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for ARCore's install check, which no registry serves: ARCore counts as installed when
 * its package (com.google.ar.core) is installed on the device this runs on.
 */
public class ArCoreApk {
    static final String PACKAGE = "com.google.ar.core";
    private static final ArCoreApk sInstance = new ArCoreApk();

    public enum Availability {
        SUPPORTED_INSTALLED,
        SUPPORTED_NOT_INSTALLED
    }

    public static ArCoreApk getInstance() {
        return sInstance;
    }

    public Availability checkAvailability(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return Availability.SUPPORTED_INSTALLED;
        } catch (PackageManager.NameNotFoundException e) {
            return Availability.SUPPORTED_NOT_INSTALLED;
        }
    }
}
