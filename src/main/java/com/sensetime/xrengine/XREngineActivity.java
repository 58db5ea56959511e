/*
 * Hosts the Unity player and hands it a scene launch request built from Intent extras. startSDK
 * copies options from a Bundle into an Intent, and both onCreate and onNewIntent route the Intent
 * to LoadScene. LoadScene packs the extras into JSON and sends it to the Launcher object once,
 * until showNativeActivity clears the loaded flag and asks Unity to unload the scene. Static
 * helpers check ARCore installation and session creation, match the device model against a bundled
 * support list, detect the brand, and forward script calls to Unity.
 */
package com.sensetime.xrengine;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class XREngineActivity extends UnityPlayerActivity
{
    /**
     * Gates LoadScene. It becomes true on the first load, so later intents are ignored until
     * showNativeActivity resets it.
     */
    private boolean mSceneLoaded = false;
    protected String mScene;

    /**
     * Empty hook that subclasses can override.
     */
    protected void sendMessageToApp(int flag, String message){
    }

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no activity of this type is
     * alive.
     */
    public static XREngineActivity instance;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        instance = this;
        LoadScene(getIntent());
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is passed directly, so loading does not depend on setIntent having run
        // first.
        LoadScene(intent);
        setIntent(intent);
    }

    private void LoadScene(Intent intent) {
        if(this.mSceneLoaded){
            return;
        }
        this.mSceneLoaded = true;
        // A missing string extra yields null, and org.json drops a key put with a null value, so
        // that field is absent from the JSON.
        mScene = intent.getStringExtra(AppCommonConfig.SCENE_TYPE);
        JSONObject json = new JSONObject();
        try {
            json.put("AppKey", intent.getStringExtra(AppCommonConfig.APP_KEY));
            json.put("AppSecret", intent.getStringExtra(AppCommonConfig.APP_SECRET));
            json.put("TenantId", intent.getStringExtra(AppCommonConfig.TENANTID));
            json.put("SiteId", intent.getStringExtra(AppCommonConfig.SITE_ID));
            json.put("SiteModelId", intent.getStringExtra(AppCommonConfig.SITE_MODEL_ID));

            json.put("PoiURL", intent.getStringExtra(AppCommonConfig.POI_URL));
            json.put("LocateURL", intent.getStringExtra(AppCommonConfig.LOCATE_URL));

            json.put("RemoteMainSceneID", intent.getStringExtra(AppCommonConfig.REMOTE_MAIN_SCENE_ID));
            json.put("RemoteResourcesID", intent.getStringExtra(AppCommonConfig.REMOTE_RESOURCES_ID));
            json.put("MainSceneJSID", intent.getStringExtra(AppCommonConfig.MAIN_SCENE_JS_ID));
            // Boolean extras default to true, so an absent flag enables the feature.
            json.put("EnableSignature", intent.getBooleanExtra(AppCommonConfig.ENABLE_SIG, true));
            json.put("SceneType", mScene);
            
            json.put("ARCoreSupport", intent.getBooleanExtra(AppCommonConfig.ARCORE_SUPPORT, true));
            json.put("ARkitSupport", intent.getBooleanExtra(AppCommonConfig.ARKIT_SUPPORT, true));
            json.put("HuaweiEngineSupport", intent.getBooleanExtra(AppCommonConfig.HUAWEIENGINE_SUPPORT, true));
            json.put("SenseARSupport", intent.getBooleanExtra(AppCommonConfig.SENSEAR_SUPPORT, true));
            json.put("SenseARProSupport", intent.getBooleanExtra(AppCommonConfig.SENSEARPRO_SUPPORT, true));
            json.put("LVOSupport", intent.getBooleanExtra(AppCommonConfig.LVO_SUPPORT, true));
            json.put("ThreeDOFSupport", intent.getBooleanExtra(AppCommonConfig.THREEDOF_SUPPORT, true));

            // Delivers the JSON text to the LoadScene method of the Unity object named Launcher.
            UnityPlayer.UnitySendMessage("Launcher", "LoadScene", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void onDestroy(){
        super.onDestroy();
        instance = null;
    }

    /**
     * Every key is always written to the intent: absent strings become empty strings and absent
     * flags become true.
     */
    public static void startSDK(Context context, Class<?> activity, Bundle inputBundle) {
        Intent i = new Intent(context, activity);
        i.putExtra(AppCommonConfig.SCENE_TYPE, inputBundle.getString(AppCommonConfig.SCENE_TYPE, ""));
        i.putExtra(AppCommonConfig.APP_KEY, inputBundle.getString(AppCommonConfig.APP_KEY, ""));
        i.putExtra(AppCommonConfig.APP_SECRET, inputBundle.getString(AppCommonConfig.APP_SECRET, ""));
        i.putExtra(AppCommonConfig.TENANTID, inputBundle.getString(AppCommonConfig.TENANTID, ""));
        i.putExtra(AppCommonConfig.SITE_ID, inputBundle.getString(AppCommonConfig.SITE_ID, ""));
        i.putExtra(AppCommonConfig.SITE_MODEL_ID, inputBundle.getString(AppCommonConfig.SITE_MODEL_ID, ""));

        i.putExtra(AppCommonConfig.POI_URL, inputBundle.getString(AppCommonConfig.POI_URL, ""));
        i.putExtra(AppCommonConfig.LOCATE_URL, inputBundle.getString(AppCommonConfig.LOCATE_URL, ""));

        i.putExtra(AppCommonConfig.REMOTE_MAIN_SCENE_ID, inputBundle.getString(AppCommonConfig.REMOTE_MAIN_SCENE_ID, ""));
        i.putExtra(AppCommonConfig.REMOTE_RESOURCES_ID, inputBundle.getString(AppCommonConfig.REMOTE_RESOURCES_ID, ""));
        i.putExtra(AppCommonConfig.MAIN_SCENE_JS_ID, inputBundle.getString(AppCommonConfig.MAIN_SCENE_JS_ID, ""));
        i.putExtra(AppCommonConfig.ENABLE_SIG, inputBundle.getBoolean(AppCommonConfig.ENABLE_SIG, true));
        i.putExtra(AppCommonConfig.ARCORE_SUPPORT, inputBundle.getBoolean(AppCommonConfig.ARCORE_SUPPORT, true));
        i.putExtra(AppCommonConfig.ARKIT_SUPPORT, inputBundle.getBoolean(AppCommonConfig.ARKIT_SUPPORT, true));
        i.putExtra(AppCommonConfig.HUAWEIENGINE_SUPPORT, inputBundle.getBoolean(AppCommonConfig.HUAWEIENGINE_SUPPORT, true));
        i.putExtra(AppCommonConfig.SENSEAR_SUPPORT, inputBundle.getBoolean(AppCommonConfig.SENSEAR_SUPPORT, true));
        i.putExtra(AppCommonConfig.SENSEARPRO_SUPPORT, inputBundle.getBoolean(AppCommonConfig.SENSEARPRO_SUPPORT, true));
        i.putExtra(AppCommonConfig.LVO_SUPPORT, inputBundle.getBoolean(AppCommonConfig.LVO_SUPPORT, true));
        i.putExtra(AppCommonConfig.THREEDOF_SUPPORT, inputBundle.getBoolean(AppCommonConfig.THREEDOF_SUPPORT, true));

        // With SINGLE_TOP and REORDER_TO_FRONT, an existing instance is brought forward and
        // receives onNewIntent, but it loads the scene only if mSceneLoaded was reset.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(i);
    }

    /**
     * Only SUPPORTED_INSTALLED counts. Every other availability, including a check still in
     * progress, gives false.
     */
    public static boolean isARCoreInstall(Context context){
        ArCoreApk arcoreAPK = ArCoreApk.getInstance();
        ArCoreApk.Availability availability = arcoreAPK.checkAvailability(context);
        if(availability == ArCoreApk.Availability.SUPPORTED_INSTALLED)
            return true;

        return false;
    }

    /**
     * Probes ARCore by creating a session and closing it at once. It returns false for the listed
     * failures and true on success or on a camera permission error.
     */
    public static boolean isARCoreRun(Context context){
        Session session = null;
        Exception exception = null;
        String message = null;
        try {
            session = new Session(context);
        } catch (UnavailableApkTooOldException e) {
            message = "Please update ARCore";
            exception = e;
        } catch (UnavailableSdkTooOldException e) {
            message = "Please update this app";
            exception = e;
        } catch (UnavailableDeviceNotCompatibleException e) {
            message = "This device does not support AR";
            exception = e;
        } catch (SecurityException e) {
            message = null;
            // camera permission is verified later, not treated as an AR failure
        } catch (Exception e) {
            message = "Failed to create AR session";
            exception = e;
        }

        if (session != null) {
            session.close();
        }

        if (message != null) {
            Log.e("XREngineActivity", "Exception creating session " + message, exception);
            return false;
        }

        return true;
    }

    /**
     * Reads assets/support.json into a buffer sized by available() and looks for any listed model
     * name inside Build.MODEL, ignoring case. For example, model "SM-G9980" matches the name
     * "sm-g99". The supportlist field is not consulted, and an IOException or no match gives
     * false.
     */
    public static boolean isSupportAR(Context context) {
        AssetManager assetManager = context.getAssets();
        try {
            InputStream ins = assetManager.open("support.json");
            byte[] szBuf = new byte[ins.available()];
            ins.read(szBuf);
            ins.close();

            // FromJson keeps whatever entries parsed before an error, so a malformed file can
            // still give a partial match set.
            XREngineSupportList supportList = XREngineSupportList.FromJson(new String(szBuf));

            String deviceModel = Build.MODEL;
            for (DeviceInfoList device: supportList.devices) {
                for (String name: device.modelname){
                    if(deviceModel.toLowerCase().contains(name.toLowerCase()))
                        return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a call such as ui.show('it\'s'); from objectName "ui", functionName "show" and
     * message "it's". Backslashes are escaped first, so the escapes added afterwards are not
     * doubled, and a null message is formatted as the text null.
     */
    public static void sendMessage(Context context, XRMessage msg){
        String funcCallName = msg.functionName;
        if(msg.objectName != null && !msg.objectName.isEmpty())
            funcCallName = String.format("%s.%s",msg.objectName, msg.functionName);

        // escape the message so it stays inside the single-quoted script argument
        String message = msg.message == null ? null : msg.message.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        funcCallName = String.format("%s('%s');",funcCallName, message);

        // The whole call string goes to ReceiveMessage on the Unity object ScriptRunnerManager.
        UnityPlayer.UnitySendMessage("ScriptRunnerManager", "ReceiveMessage", funcCallName);
    }

    /**
     * Clears the loaded flag so the next intent loads a scene again, then asks Launcher to unload
     * the scene named by mScene.
     */
    protected void showNativeActivity(String nativeScene){
        this.mSceneLoaded = false;

        UnityPlayer.UnitySendMessage("Launcher", "UnLoadScene", this.mScene);
    }

    /**
     * Back, unload and quit forward to the Unity player's unloaded callback, its unload call and
     * its quitted callback respectively.
     */
    protected void onXREngineBack() {
        onUnityPlayerUnloaded();
    }
    protected void onXREngineUnload() {
        mUnityPlayer.unload();
    }
    protected void onXREngineQuit() {
        onUnityPlayerQuitted();
    }
    /**
     * Compares the lowercased brand with "huawei" and "honor"; a null brand gives false.
     */
    public static boolean isHuawei(Context context){
        if(Build.BRAND==null)
            return false;

        if(Build.BRAND.toLowerCase().equals("huawei") ||
           Build.BRAND.toLowerCase().equals("honor")){
            return true;
        }

        return false;
    }
}
