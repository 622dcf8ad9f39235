package com.calvovex.videoconference.util;

/**
 * Drops repeated taps: a tap within 1000 ms of the last accepted one counts as a fast click.
 */
public final class ClickFilter {
    private static final long MIN_INTERVAL = 1000;
    private static long lastClickTime;

    private ClickFilter() {
    }

    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < MIN_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
