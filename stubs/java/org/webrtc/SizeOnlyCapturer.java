/* Stand-in for the WebRTC Android library (its native engine cannot load here): plain Java, only the members this app calls. */
package org.webrtc;

import android.content.Context;

/** A capturer that makes no frames: on start it tells its source the size asked for. */
abstract class SizeOnlyCapturer implements VideoCapturer {
    private CapturerObserver observer;

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        VideoSource.reportSize(observer, width, height);
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void dispose() {
    }
}
