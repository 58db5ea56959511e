/*
 * Holds one process-wide JSON configuration string in a single eagerly created instance. The
 * string starts empty until setConfigJson replaces it.
 */
package com.sensetime.argo;

public class AppConfigWrapNativeHelper {

    private final static AppConfigWrapNativeHelper sInstance = new AppConfigWrapNativeHelper();

    private String configJson;

    private AppConfigWrapNativeHelper() {configJson = "";}

    public static AppConfigWrapNativeHelper getInstance() {
        return sInstance;
    }

    public String getConfigJson() {
        return configJson;
    }

    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }
}
