package com.Drabenex.XiaMenAR;

public final class BuildConfig
{
    public static final String APPLICATION_ID = "com.Drabenex.XiaMenAR";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public BuildConfig()
    { }

    public static final String privacyAgreementUrl = "http://docs.example:8000/yinsi.html";
    public static final int VERSION_CODE = 222;
    public static final String VERSION_NAME = "2.2.2";

}
