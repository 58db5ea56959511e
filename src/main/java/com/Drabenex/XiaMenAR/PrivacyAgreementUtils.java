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
        // Mode 0 is MODE_PRIVATE, so only this app can read the file.
        sharedPreferences = context.getSharedPreferences("ST_AR_PRIVACY_AGREEMENT", 0);
    }

    public boolean isAgree()
    {
        // Defaults to false, so fresh or cleared data shows the dialog again.
        return sharedPreferences.getBoolean("agree", false);
    }

    public void save(boolean agree)
    {
        sharedPreferences.edit().putBoolean("agree", agree).apply();
    }

}
