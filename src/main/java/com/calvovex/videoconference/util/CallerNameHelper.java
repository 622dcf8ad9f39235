package com.calvovex.videoconference.util;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.TextView;

/**
 * Shows a caller's name in a text template, cut to maxChars characters plus "..." when longer.
 */
public final class CallerNameHelper {

    private CallerNameHelper() {
    }

    public static void showCallerName(Context ctx, String name, TextView target, int maxChars, @StringRes int templateRes) {
        String shortName = name == null ? "" : name;
        if (shortName.length() > maxChars) {
            shortName = shortName.substring(0, maxChars) + "...";
        }
        target.setText(ctx.getString(templateRes, shortName));
    }
}
