/*
 * Entry screen that either asks for privacy consent in a bottom sheet or goes straight to
 * UnityActivity. onCreate reads the stored consent flag through PrivacyAgreementUtils, and the
 * sheet is shown only when no consent is stored and the configured policy URL is non-empty.
 * Confirming stores consent and calls launchUnity, which passes the text of the ar_config.json
 * asset to UnityActivity.start and then finishes this activity. Cancelling just finishes.
 */
package com.Drabenex.XiaMenAR;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.example.xrenginesdkdemo.utils.FileUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class MainActivity extends AppCompatActivity
{

    private static final String TAG = "MainActivity";
    private PrivacyAgreementUtils privacyAgreementUtils;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.hide();
        }
        setContentView(R.layout.activity_main);
        setTitle("");
        privacyAgreementUtils = new PrivacyAgreementUtils(this);
        // An empty URL skips the sheet even when no consent is stored, and a user who has agreed
        // never sees it again.
        if(!privacyAgreementUtils.isAgree() && !TextUtils.isEmpty(BuildConfig.privacyAgreementUrl))
            showPrivacyAgreementDialog();
        else
            launchUnity();
    }

    private void jumpPrivacyPage()
    {
        try
        {
            // Opens the policy URL in whatever app handles ACTION_VIEW; any exception from
            // startActivity is caught and ignored, and the sheet stays open.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(BuildConfig.privacyAgreementUrl));
            startActivity(intent);
        }
        catch(Exception exception) { }
    }

    private void setupPrivacyText(TextView textView)
    {
        String privacyText = "\u8BF7\u5728\u4F7F\u7528\u524D\u4ED4\u7EC6\u9605\u8BFB\u300A\u9690\u79C1\u653F\u7B56\u300B\uFF0C\u5E76\u7406\u89E3\u76F8\u5173\u6761\u6B3E\u3002AR\u5BFC\u89C8\u5BFC\u822A\u4F1A\u901A\u8FC7\u300A\u9690\u79C1\u653F\u7B56\u300B\u5E2E\u52A9\u4F60\u4E86\u89E3\u6211\u4EEC\u5982\u4F55\u6536\u96C6\u3001\u4F7F\u7528\u548C\u50A8\u5B58\u4E2A\u4EBA\u4FE1\u606F\uff0c\u4EE5\u53CA\u4F60\u4EAB\u6709\u7684\u76F8\u5173\u6743\u5229\u3002";
        SpannableString spannableString = new SpannableString(privacyText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View widget)
            {
                jumpPrivacyPage();
            }

            public void updateDrawState(TextPaint ds)
            {
                // Removes the default link underline; the ForegroundColorSpan below gives the link
                // its colour instead.
                ds.setUnderlineText(false);
            }
        };
        // Offsets 9 to 15 are tied to privacyText, so both spans must move if the text changes.
        spannableString.setSpan(clickableSpan, 9, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#09AC91")), 9, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps; without it the span
        // does nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString);
    }

    private void showPrivacyAgreementDialog()
    {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy, null);
        TextView textView = view.findViewById(R.id.text_privacy_content);
        setupPrivacyText(textView);
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        // Consent is stored before launchUnity finishes this activity, so the next start skips the
        // sheet.
        view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if(privacyAgreementUtils != null)
                    privacyAgreementUtils.save(true);
                bottomSheetDialog.dismiss();
                launchUnity();
            }

        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Declining stores nothing, so the sheet appears again on the next launch.
                finish();
            }

        });
        bottomSheetDialog.setContentView(view);
        // With both flags off, the two buttons are the only way to leave the sheet.
        bottomSheetDialog.setCanceledOnTouchOutside(false);
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.show();
    }

    private void launchUnity()
    {
        // provideConfigJson returns null when the asset cannot be read, and that null is passed on
        // unchanged.
        UnityActivity.start(this, provideConfigJson());
        finish();
    }

    private String provideConfigJson()
    {
        return FileUtils.getFromAssets(this, "ar_config.json");
    }

    public void onBackPressed()
    {
        // Back closes this activity and every activity below it in the task, not just this one.
        finishAffinity();
    }
}
