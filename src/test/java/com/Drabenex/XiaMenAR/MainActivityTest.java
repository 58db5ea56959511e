/*
 * Robolectric tests of the app's launch: consent is kept under key agree in the shared preferences
 * that consent() opens, a first start shows the privacy sheet, agreeing stores consent and starts
 * UnityActivity with the asset's config, and declining finishes without storing anything.
 * Robolectric gives each test a fresh application, so consent written in one test does not reach
 * another.
 */
package com.Drabenex.XiaMenAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;


import com.example.xrenginesdkdemo.utils.FileUtils;
import com.sensetime.argo.AppConfigWrapNativeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences consent() {
        return context.getSharedPreferences("ST_AR_PRIVACY_AGREEMENT", Context.MODE_PRIVATE);
    }

    /**
     * setup drives the new activity through create, start and resume, so any sheet shown at
     * startup is already open when this returns.
     */
    private MainActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void firstStartShowsPrivacySheetWithLink() {
        MainActivity activity = launch();

        // The action bar is hidden while the sheet is up.
        assertFalse(activity.getSupportActionBar().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        Spanned text = (Spanned) ((TextView) sheet.findViewById(R.id.text_privacy_content)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // Span positions use an exclusive end, so the link covers the six characters from index 9
        // to 14.
        assertEquals(9, text.getSpanStart(links[0]));
        assertEquals(15, text.getSpanEnd(links[0]));
        ForegroundColorSpan colour = text.getSpans(9, 15, ForegroundColorSpan.class)[0];
        assertEquals(0xFF09AC91, colour.getForegroundColor());
        // Nothing starts before the user answers.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linkOpensPrivacyPolicyAndSheetStays() {
        MainActivity activity = launch();
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView content = sheet.findViewById(R.id.text_privacy_content);
        Spanned text = (Spanned) content.getText();

        // Calling the span's onClick directly stands for a tap on the link.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected URL is read from BuildConfig, so the test follows whatever the build sets.
        assertEquals(BuildConfig.privacyAgreementUrl, view.getDataString());
        assertTrue(sheet.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void agreeStoresConsentAndStartsUnityWithConfig() {
        MainActivity activity = launch();
        Dialog sheet = ShadowDialog.getLatestDialog();

        sheet.findViewById(R.id.btn_confirm).performClick();

        assertTrue(consent().getBoolean("agree", false));
        assertFalse(sheet.isShowing());
        Intent unity = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityActivity.class.getName(), unity.getComponent().getClassName());
        // UnityActivity.start copies the config's keys into the launch extras: strings as strings,
        // true and false as booleans.
        assertEquals("gulangyu", unity.getStringExtra("SiteId"));
        // Asking with a default of true shows the extra is a stored boolean false; a missing or
        // string value would yield the default true.
        assertFalse(unity.getBooleanExtra("ARkitSupport", true));
        // The raw JSON also reaches the native helper unchanged.
        assertEquals(FileUtils.getFromAssets(context, "ar_config.json"),
                AppConfigWrapNativeHelper.getInstance().getConfigJson());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declineFinishesAndAsksAgainNextStart() {
        MainActivity activity = launch();

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // contains rather than getBoolean: declining must not even store false.
        assertFalse(consent().contains("agree"));
        // A second launch within one test shares the preferences, so the sheet must appear again.
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void storedConsentGoesStraightToUnity() {
        // commit writes synchronously, so the value is stored before the launch reads it.
        consent().edit().putBoolean("agree", true).commit();

        MainActivity activity = launch();

        assertNull(ShadowDialog.getLatestDialog());
        Intent unity = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityActivity.class.getName(), unity.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheTask() {
        MainActivity activity = launch();

        // Called on the activity itself, not through the open sheet.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }
}
