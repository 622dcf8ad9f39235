package com.calvovex.videoconference.util;

import android.content.Context;

/**
 * Switches the display output to 1920x1080, 1280x720 or 1024x768 (the box's window manager
 * takes a forced size; this needs the box's root shell).
 */
public class DefinitionHelper {
    private static final String TAG = "DefinitionHelper";

    public static void setScreenHeight(Context context, int height) {
        int width = height == 720 ? 1280 : height == 768 ? 1024 : 1920;
        ShellUtil.CommandResult result = ShellUtil.execute("wm size " + width + "x" + height, true);
        if (result.code != 0) {
            Logger.error(TAG, "display size " + width + "x" + height + " not set: " + result.errorMsg);
        }
    }
}
