/*
 * Stores a single consent flag in a private SharedPreferences file; isAgree reads it and save
 * writes it.
 */
package com.Drabenex.XiaMenAR;

import android.content.Context;
import android.content.SharedPreferences;

public class PrivacyAgreementUtils
{

    private static final String SP_NAME = "ST_AR_PRIVACY_AGREEMENT";
    private static final String KEY = "agree";
    private SharedPreferences sharedPreferences;

    public PrivacyAgreementUtils(Context context)
    {
        sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public boolean isAgree()
    {
        // Defaults to false, so a fresh install counts as not agreed.
        return sharedPreferences.getBoolean(KEY, false);
    }

    public void save(boolean agree)
    {
        // apply writes to disk asynchronously, but isAgree sees the new value at once.
        sharedPreferences.edit().putBoolean(KEY, agree).apply();
    }

}
