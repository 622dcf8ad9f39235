/*
 * Shows the about screen with a title, the installed app version and a back control that closes
 * the screen. Two rows both open PrivacyServiceActivity with a "privacy_policy" extra, which
 * selects the privacy policy or the user agreement.
 */
package com.calvovex.videoconference.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvovex.videoconference.R;
import com.calvovex.videoconference.BaseActivity;

public class AboutActivity extends BaseActivity {
    private Intent intent;
    private TextView versionText;
    private RelativeLayout backLayout;
    private TextView titleText;
    private LinearLayout privacyLayout;
    private LinearLayout agreementLayout;

    /**
     * Reads versionName for this app's own package from the PackageManager. Any exception is
     * swallowed, and null is returned instead.
     */
    private String getVersionName() {
        try {
            // 获取packagemanager的实例
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            return packInfo.versionName;
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity_layout);

        privacyLayout = findViewById(R.id.ll_privacy_about_setting);
        agreementLayout = findViewById(R.id.ll_argeement_about_setting);
        versionText = findViewById(R.id.txt_version);
        backLayout = findViewById(R.id.iv_title_back);
        titleText = findViewById(R.id.tv_title_name);
        titleText.setText(R.string.about);

        // If the version lookup failed, the null is concatenated as text, so the label reads "V
        // null".
        versionText.setText("V " + getVersionName());

        backLayout.setOnClickListener((v) -> {
            finish();
        });

        privacyLayout.setOnClickListener((v) -> {
            // Both rows reuse the intent field but build a fresh Intent on each click, so only the
            // extra value differs between them.
            intent = new Intent(this, PrivacyServiceActivity.class);
            intent.putExtra("privacy_policy", "privacy_policy");
            startActivity(intent);
        });

        agreementLayout.setOnClickListener((v) -> {
            intent = new Intent(this, PrivacyServiceActivity.class);
            intent.putExtra("privacy_policy", "user_agreement");
            startActivity(intent);
        });
    }

}
