/*
 * Reads and writes typed values in one private preferences file, always opened through the
 * application context so a screen or a service reaches the same file. Reads return the given
 * default when the key is absent; writes use apply.
 */
package com.calvovex.videoconference.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in a private preferences file (not the default preferences).
 */
public final class PrefUtils {
    private static final String FILE_NAME = "meet_settings";

    private PrefUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        // Using the application context keeps this helper from holding a short-lived screen's
        // context.
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the key is absent.
     */
    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static String getStringOrDefault(Context context, String key, String defValue) {
        return getString(context, key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    /**
     * A null value removes the key.
     */
    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
