package com.calvovex.videoconference.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Applies a language to a context's resources; the choice is kept under LanguageConstants' keys.
 */
public class LocaleUtils {

    public static void changeLocale(Context context, Locale locale, boolean persist) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        if (persist) {
            PrefUtils.putString(context, LanguageConstants.LANGUAGE_KEY, locale.getLanguage());
            PrefUtils.putString(context, LanguageConstants.COUNTRY_KEY, locale.getCountry());
        }
    }

    /**
     * Applies the stored language, if one was chosen, to a screen being created.
     */
    public static void applyStoredLocale(Context context) {
        String language = PrefUtils.getString(context, LanguageConstants.LANGUAGE_KEY);
        if (!TextUtils.isEmpty(language)) {
            changeLocale(context, new Locale(language, PrefUtils.getString(context, LanguageConstants.COUNTRY_KEY)), false);
        }
    }
}
