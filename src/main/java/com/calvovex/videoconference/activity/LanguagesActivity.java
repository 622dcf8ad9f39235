/*
 * Shows a two-option language screen, Chinese or English, and marks the current choice from the
 * stored language and country preferences. When either preference is empty, it falls back to the
 * stored system language. Tapping a row applies that row's locale at once to this activity and to
 * the application instance, then moves the check mark. Save opens ConnectActivity with
 * FLAG_ACTIVITY_CLEAR_TOP, and Cancel just closes the screen.
 */
package com.calvovex.videoconference.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovex.videoconference.ConnectActivity;
import com.calvovex.videoconference.MeetApplication;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.util.LanguageConstants;
import com.calvovex.videoconference.util.PrefUtils;
import com.calvovex.videoconference.util.LocaleUtils;

import java.util.Locale;

/**
 * 语言设置界面
 */
public class LanguagesActivity extends BaseActivity implements View.OnClickListener {
    private ConstraintLayout chineseLayout;
    private ConstraintLayout englishLayout;
    private TextView saveButton;
    private TextView cancelButton;
    private TextView englishTip;
    private TextView chineseTip;
    private ImageView chineseIcon;
    private ImageView englishIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_languages_setting);
        initViews();
    }

    private void initViews() {
        saveButton = findViewById(R.id.tv_title_save);
        cancelButton = findViewById(R.id.tv_title_cancle);
        // Cancel is made visible here, and the two title buttons and both language rows all route
        // their taps to onClick below.
        cancelButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(LanguagesActivity.this);
        cancelButton.setOnClickListener(LanguagesActivity.this);
        chineseLayout = findViewById(R.id.rl_chinese);
        englishLayout = findViewById(R.id.rl_english);
        chineseLayout.setOnClickListener(LanguagesActivity.this);
        englishLayout.setOnClickListener(LanguagesActivity.this);
        chineseTip = findViewById(R.id.tv_chinese_tip);
        englishTip = findViewById(R.id.tv_english_tip);
        chineseIcon = findViewById(R.id.iv_chinese);
        englishIcon = findViewById(R.id.iv_english);

        // A saved choice needs both keys to be non-empty. If either is missing, the screen
        // reflects the value stored under "system_language", and any value other than the Chinese
        // code shows English as checked.
        String lang = PrefUtils.getString(this, LanguageConstants.LANGUAGE_KEY);
        String country = PrefUtils.getString(this, LanguageConstants.COUNTRY_KEY);

        if (TextUtils.isEmpty(lang) || TextUtils.isEmpty(country)) {
            String systemLanguage = PrefUtils.getString(this, "system_language");
            if (LanguageConstants.CHINESE_LANGUAGE.equals(systemLanguage)) {
                showChineseChecked();
            } else {
                showEnglishChecked();
            }
        } else if (LanguageConstants.ENGLISH_LANGUAGE.equals(lang) && LanguageConstants.ENGLISH_COUNTRY.equals(country)) {
            showEnglishChecked();
        } else if (LanguageConstants.CHINESE_LANGUAGE.equals(lang) && LanguageConstants.CHINESE_COUNTRY.equals(country)) {
            showChineseChecked();
        }
    }

    /**
     * The selected row shows its icon and hides its tip, while the other row shows its tip and
     * hides its icon. showEnglishChecked is the mirror image of this.
     */
    private void showChineseChecked() {
        chineseTip.setVisibility(View.GONE);
        englishTip.setVisibility(View.VISIBLE);
        chineseIcon.setVisibility(View.VISIBLE);
        englishIcon.setVisibility(View.GONE);
    }

    private void showEnglishChecked() {
        englishTip.setVisibility(View.GONE);
        englishIcon.setVisibility(View.VISIBLE);
        chineseIcon.setVisibility(View.GONE);
        chineseTip.setVisibility(View.VISIBLE);
    }

    /**
     * Non-empty values build a Locale, which LocaleUtils applies to both this activity and the
     * application instance. The stored keys are blanked only when both arguments are empty, and no
     * locale is changed in that case.
     */
    private void applyLocale(String language, String country) {
        if (TextUtils.isEmpty(language) && TextUtils.isEmpty(country)) {
            PrefUtils.putString(this, LanguageConstants.LANGUAGE_KEY, "");
            PrefUtils.putString(this, LanguageConstants.COUNTRY_KEY, "");
        } else {
            Locale locale = new Locale(language, country);
            LocaleUtils.changeLocale(LanguagesActivity.this, locale, true);
            LocaleUtils.changeLocale(MeetApplication.getInstance(), locale, true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_cancle: finish();
                break;
            // Save writes no preference itself, because the locale was already applied when a row
            // was tapped. The intent uses the application as its context, and CLEAR_TOP removes
            // any activities stacked above an existing ConnectActivity.
            case R.id.tv_title_save:
                Intent intent = new Intent();
                intent.setClass(MeetApplication.getInstance(), ConnectActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            // Save falls through to this label and stops at its break.
            default:
                break;
            case R.id.rl_chinese:
                // The locale is applied before the marks change, so the new language takes effect
                // on the tap itself and stays in effect even if the screen is then cancelled.
                applyLocale(LanguageConstants.CHINESE_LANGUAGE, LanguageConstants.CHINESE_COUNTRY);
                showChineseChecked();
                break;
            case R.id.rl_english:
                applyLocale(LanguageConstants.ENGLISH_LANGUAGE, LanguageConstants.ENGLISH_COUNTRY);
                showEnglishChecked();
                break;
        }
    }
}
