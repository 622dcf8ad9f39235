/*
 * Thin static wrappers over android.util.Log: debug, info, warn and error each write at their own
 * level, while d, log and logMessage only forward to debug or info, and logMessage always uses the
 * fixed VideoConference tag.
 */
package com.calvovex.videoconference.util;

import android.util.Log;

/**
 * The app's log: each level goes to android.util.Log at the same level.
 */
public final class Logger {
    private static final String MESSAGE_TAG = "VideoConference";

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        // String.valueOf logs a null message as the text "null" instead of passing null on.
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void logMessage(String msg) {
        info(MESSAGE_TAG, msg);
    }
}
