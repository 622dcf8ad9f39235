package com.calvovex.videoconference.util;

/**
 * Preference keys of the chosen language and the locale codes LanguagesActivity offers.
 */
public class LanguageConstants {
    public static final String LANGUAGE_KEY = "language";
    public static final String COUNTRY_KEY = "country";
    public static final String CHINESE_LANGUAGE = "zh";
    public static final String CHINESE_COUNTRY = "CN";
    public static final String ENGLISH_LANGUAGE = "en";
    public static final String ENGLISH_COUNTRY = "US";
}
