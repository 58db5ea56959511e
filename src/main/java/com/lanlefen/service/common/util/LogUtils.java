/*
 * Static wrappers send info, warning and error messages to the Android log under one shared tag.
 */
package com.lanlefen.service.common.util;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "lanlefen";

    public static void LOGI(String message) {
        Log.i(TAG, message);
    }

    public static void LOGW(String message) {
        Log.w(TAG, message);
    }

    public static void LOGE(String message) {
        Log.e(TAG, message);
    }
}
