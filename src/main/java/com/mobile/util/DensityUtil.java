package com.mobile.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels of the current display.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
