package com.Drabenex.XiaMenAR;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sensetime.argo.AppConfigWrapNativeHelper;
import com.sensetime.xrengine.XREngineActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class UnityActivity extends XREngineActivity
{

    private static final String TAG = "UnityActivity";

    /**
     * Unity reads configJson through AppConfigWrapNativeHelper; its keys also fill the launch
     * Bundle, true/false as booleans and the rest as strings. A null or malformed configJson
     * still starts Unity, with whatever keys were read.
     */
    public static void start(Context context, String configJson)
    {
        AppConfigWrapNativeHelper.getInstance().setConfigJson(configJson);
        Bundle bundle = new Bundle();
        if(configJson != null)
            try
            {
                JSONObject json = new JSONObject(configJson);
                for(Iterator<String> keys = json.keys(); keys.hasNext();)
                {
                    String key = keys.next();
                    Object value = json.get(key);
                    if(value instanceof Boolean)
                        bundle.putBoolean(key, (Boolean) value);
                    else
                        bundle.putString(key, String.valueOf(value));
                }
            }
            catch(JSONException e)
            {
                Log.e(TAG, "start: " + e.getMessage());
            }
        XREngineActivity.startSDK(context, UnityActivity.class, bundle);
    }
}
