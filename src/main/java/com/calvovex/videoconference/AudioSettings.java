package com.calvovex.videoconference;

import android.content.Context;

import com.calvovex.videoconference.util.PrefUtils;

/**
 * The chosen audio output (1 HDMI, 2 USB, 3 line) and input (1 internal mic, 2 USB, 3 line).
 */
public class AudioSettings {

    public static void setOutputType(Context context, int type) {
        PrefUtils.putInt(context, "audio_output", type);
    }

    public static void setInputType(Context context, int type) {
        PrefUtils.putInt(context, "audio_input", type);
    }
}
