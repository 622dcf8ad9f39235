package com.calvovex.videoconference.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps for call records: the local time as "yyyy-MM-dd HH:mm:ss", which sorts as text and
 * is shown as is in the history list.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    public static String generate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
