/*
 * Robolectric tests for UnityActivity and the static helpers of XREngineActivity.
 * UnityActivity.start puts the config JSON in the shared config holder and builds the start
 * intent, filling each key the config lacks with a default. Starting the activity sends a
 * scene-load message to the Unity player, whose send and unload calls are logged under the tag
 * "Unity". The tests read those messages back from ShadowLog in order. Further tests cover script
 * escaping in sendMessage, the device support list, ARCore detection through its package, the
 * brand check, and the engine callbacks.
 */
package com.sensetime.xrengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.Drabenex.XiaMenAR.UnityActivity;
import com.sensetime.argo.AppConfigWrapNativeHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XREngineActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** What the Unity stand-in was sent, "object.method(message)" a line. */
    private static List<String> unityMessages() {
        // Log order is send order, so each test reads its messages by index from 0.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Strips the "Launcher.LoadScene(" prefix and the closing ")" to leave the JSON argument.
     */
    private static JSONObject loadSceneJson(String message) throws Exception {
        assertTrue(message, message.startsWith("Launcher.LoadScene("));
        return new JSONObject(message.substring("Launcher.LoadScene(".length(), message.length() - 1));
    }

    /**
     * start takes only a context, so the intent is read from the application's queue of started
     * activities.
     */
    private Intent startUnity(String configJson) {
        UnityActivity.start(context, configJson);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startHandsConfigToUnityAndFillsEveryKey() {
        String config = "{\"SceneType\":\"guide\",\"SiteId\":\"gulangyu\",\"LVOSupport\":false}";

        Intent intent = startUnity(config);

        // The raw config text is kept unchanged in the shared holder.
        assertEquals(config, AppConfigWrapNativeHelper.getInstance().getConfigJson());
        assertEquals(UnityActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must be exactly these two.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
        assertEquals("gulangyu", intent.getStringExtra(AppCommonConfig.SITE_ID));
        assertFalse(intent.getBooleanExtra(AppCommonConfig.LVO_SUPPORT, true));
        // Keys the config lacks: "" for strings, true for flags.
        assertEquals("", intent.getStringExtra(AppCommonConfig.POI_URL));
        assertTrue(intent.getBooleanExtra(AppCommonConfig.ENABLE_SIG, false));
        assertTrue(intent.getBooleanExtra(AppCommonConfig.ARKIT_SUPPORT, false));
    }

    @Test
    public void missingConfigStillStartsUnity() {
        // A null config still yields an intent, with every value defaulted.
        Intent intent = startUnity(null);

        assertEquals(UnityActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("", intent.getStringExtra(AppCommonConfig.APP_KEY));
        assertTrue(intent.getBooleanExtra(AppCommonConfig.THREEDOF_SUPPORT, false));
    }

    @Test
    public void sceneLoadsOnCreateAndAgainOnlyAfterShowNativeActivity() throws Exception {
        Intent first = startUnity("{\"SceneType\":\"guide\",\"AppKey\":\"k1\",\"HuaweiEngineSupport\":false}");
        ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class, first).setup();

        // onCreate sends exactly one LoadScene. Keys missing from the config appear with defaults:
        // LocateURL as "" and SenseARSupport as true.
        assertEquals(1, unityMessages().size());
        JSONObject json = loadSceneJson(unityMessages().get(0));
        assertEquals("k1", json.getString("AppKey"));
        assertEquals("guide", json.getString("SceneType"));
        assertEquals("", json.getString("LocateURL"));
        assertFalse(json.getBoolean("HuaweiEngineSupport"));
        assertTrue(json.getBoolean("SenseARSupport"));

        // A new intent while a scene is loaded sends nothing.
        controller.newIntent(startUnity("{\"SceneType\":\"map\",\"AppKey\":\"k2\"}"));
        assertEquals(1, unityMessages().size());

        // showNativeActivity unloads the current scene by its SceneType, here guide.
        controller.get().showNativeActivity("native");
        assertEquals("Launcher.UnLoadScene(guide)", unityMessages().get(1));

        // Once the scene is unloaded, the next intent loads again, so the third message carries
        // k2.
        controller.newIntent(startUnity("{\"SceneType\":\"map\",\"AppKey\":\"k2\"}"));
        assertEquals(3, unityMessages().size());
        assertEquals("k2", loadSceneJson(unityMessages().get(2)).getString("AppKey"));
    }

    @Test
    public void sendMessageEscapesTheScriptArgument() {
        XRMessage message = new XRMessage();
        message.objectName = "Guide";
        message.functionName = "show";
        message.message = "it's a\\b\n";
        // The message is escaped and wrapped in single quotes: it's a\b plus a newline becomes
        // 'it\'s a\\b\n'. The call text is object.function(...); inside ReceiveMessage.
        XREngineActivity.sendMessage(context, message);

        // An empty objectName drops the "Guide." prefix, and a null message is written as the text
        // null.
        message.objectName = "";
        message.message = null;
        XREngineActivity.sendMessage(context, message);

        assertEquals("ScriptRunnerManager.ReceiveMessage(Guide.show('it\\'s a\\\\b\\n');)", unityMessages().get(0));
        assertEquals("ScriptRunnerManager.ReceiveMessage(show('null');)", unityMessages().get(1));
    }

    @Test
    public void supportListMatchesBuildModel() {
        ShadowBuild.setModel("Mi M2011K2C");
        // The first model is on the support list and the second is not.
        assertTrue(XREngineActivity.isSupportAR(context));

        ShadowBuild.setModel("Pixel 8");
        assertFalse(XREngineActivity.isSupportAR(context));
    }

    @Test
    public void malformedSupportListKeepsDevicesParsedBeforeTheError() {
        // The second device lacks the devicename and supportlist keys and is not kept; the one
        // parsed before it survives.
        XREngineSupportList list = XREngineSupportList.FromJson(
                "{\"devices\":[{\"brand\":\"a\",\"devicename\":\"b\",\"modelname\":[\"M1\"],\"supportlist\":[]},"
                        + "{\"brand\":\"c\",\"modelname\":[\"M2\"]}]}");
        assertEquals(1, list.devices.size());
        assertEquals("M1", list.devices.get(0).modelname.get(0));

        // Unparsable text gives an empty device list rather than an exception.
        assertTrue(XREngineSupportList.FromJson("not json").devices.isEmpty());
    }

    @Test
    public void arCoreFollowsItsPackageOnTheDevice() {
        // Both checks follow the package com.google.ar.core: false before it is installed, true
        // after.
        assertFalse(XREngineActivity.isARCoreInstall(context));
        assertFalse(XREngineActivity.isARCoreRun(context));

        PackageInfo arCore = new PackageInfo();
        arCore.packageName = "com.google.ar.core";
        shadowOf(context.getPackageManager()).installPackage(arCore);

        assertTrue(XREngineActivity.isARCoreInstall(context));
        assertTrue(XREngineActivity.isARCoreRun(context));
    }

    @Test
    public void huaweiAndHonorBrandsOnly() {
        // The brand "HONOR" counts and "samsung" does not.
        ShadowBuild.setBrand("HONOR");
        assertTrue(XREngineActivity.isHuawei(context));
        ShadowBuild.setBrand("samsung");
        assertFalse(XREngineActivity.isHuawei(context));
    }

    @Test
    public void engineCallsReachThePlayer() {
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class, startUnity(null)).setup().get();

        activity.onXREngineUnload();
        // Index 1, because index 0 holds the LoadScene sent during setup.
        assertEquals("unload UnityActivity", unityMessages().get(1));

        activity.onXREngineBack();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        activity.onXREngineQuit();
        assertTrue(activity.isFinishing());
    }
}
