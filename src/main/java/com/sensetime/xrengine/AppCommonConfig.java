/*
 * Names the keys under which launch options travel, first in a Bundle and then as Intent extras.
 * XREngineActivity reuses the same strings as the JSON field names it sends to the engine.
 */
package com.sensetime.xrengine;

public class AppCommonConfig {
    public static final String TENANTID = "TenantId";
    public static final String LOCATE_URL = "LocateURL";
    public static final String POI_URL = "PoiURL";
    public static final String APP_KEY = "AppKey";
    public static final String APP_SECRET = "AppSecret";
    public static final String SCENE_TYPE = "SceneType";
    public static final String SITE_ID = "SiteId";
    public static final String SITE_MODEL_ID = "SiteModelId";
    public static final String ENABLE_SIG = "EnableSignature";

    /**
     * Scene and resource identifiers are passed as strings; startSDK fills any that are absent
     * with an empty string.
     */
    public static final String REMOTE_MAIN_SCENE_ID = "RemoteMainSceneID";
    public static final String REMOTE_RESOURCES_ID = "RemoteResourcesID";

    public static final String MAIN_SCENE_JS_ID = "MainSceneJSID";

    /**
     * The support flags are booleans, and startSDK and LoadScene both default any missing flag to
     * true.
     */
    public static final String ARCORE_SUPPORT = "ARCoreSupport";
    public static final String ARKIT_SUPPORT = "ARkitSupport";
    public static final String HUAWEIENGINE_SUPPORT = "HuaweiEngineSupport";
    public static final String SENSEAR_SUPPORT = "SenseARSupport";
    public static final String SENSEARPRO_SUPPORT = "SenseARProSupport";
    public static final String LVO_SUPPORT = "LVOSupport";
    public static final String THREEDOF_SUPPORT = "ThreeDOFSupport";

}
