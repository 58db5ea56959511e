package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which can't be had here: it renders nothing and runs no
 * scripts. What the app sends it is written to the log under the tag "Unity", so a run shows it.
 */
public class UnityPlayer {
    private static final String TAG = "Unity";
    private final Activity activity;

    public UnityPlayer(Activity activity) {
        this.activity = activity;
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + "(" + message + ")");
    }

    public void unload() {
        Log.i(TAG, "unload " + activity.getClass().getSimpleName());
    }
}
