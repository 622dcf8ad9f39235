/*
 * Shrinks the call screen's fullscreen renderer into a small box at its top-right corner, sized
 * from dimension resources, for posting to run later. The activity field must be set before run,
 * since run reads the renderer through it.
 */
package com.calvovex.videoconference;

import android.view.Gravity;
import android.widget.FrameLayout;

class SmallVideoLayoutRunnable implements Runnable {
    CallActivity activity;

    @Override
    public void run() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.fullscreenRenderer.getLayoutParams();
        params.width = activity.getResources().getDimensionPixelSize(R.dimen.small_video_w);
        params.height = activity.getResources().getDimensionPixelSize(R.dimen.small_video_h);
        params.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.small_video_m_l);
        params.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.small_video_m_t);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        activity.fullscreenRenderer.setLayoutParams(params);
        activity.fullscreenRenderer.setEnableHardwareScaler(true);
        // Makes the new size, margins and gravity take effect on the next layout pass.
        activity.fullscreenRenderer.requestLayout();
    }
}
