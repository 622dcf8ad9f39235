/* Stand-in for the WebRTC Android library (its native engine cannot load here): plain Java, only the members this app calls. */
package org.webrtc;

/** Knows the size its capturer delivers (the stand-in capturers report it on start). */
public class VideoSource extends MediaSource {
    volatile int width;
    volatile int height;
    private final CapturerObserver observer = new SizeObserver();

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    static void reportSize(CapturerObserver observer, int width, int height) {
        if (observer instanceof SizeObserver) ((SizeObserver) observer).size(width, height);
        if (observer != null) observer.onCapturerStarted(true);
    }

    class SizeObserver implements CapturerObserver {
        void size(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
        }
    }
}
