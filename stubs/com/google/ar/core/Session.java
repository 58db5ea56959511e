package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

/**
 * Stand-in for an ARCore session, which no registry serves: it tracks nothing, and it can be
 * created only where ARCore's package is installed on the device.
 */
public class Session {

    public Session(Context context) throws UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
        if (ArCoreApk.getInstance().checkAvailability(context) != ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            throw new UnavailableDeviceNotCompatibleException();
        }
    }

    public void close() {
    }
}
