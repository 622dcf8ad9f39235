package com.calvovex.videoconference.util;

/**
 * Display width of a text: a wide (non-ASCII, e.g. CJK) character counts 2, any other 1.
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static int getCharWidth(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += text.charAt(i) < 0x80 ? 1 : 2;
        }
        return width;
    }

    public static int getTextWidth(String text) {
        return getCharWidth(text);
    }
}
