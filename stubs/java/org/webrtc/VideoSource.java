/* Stand-in for the WebRTC Android library (its native engine cannot load here): plain Java, only the members this app calls. */
package org.webrtc;

/** Knows the size its capturer delivers (the stand-in capturers report it on start). */
public class VideoSource extends MediaSource implements CapturerObserver {
    volatile int width;
    volatile int height;

    public CapturerObserver getCapturerObserver() {
        return this;
    }

    static void reportSize(CapturerObserver observer, int width, int height) {
        if (observer instanceof VideoSource) {
            ((VideoSource) observer).width = width;
            ((VideoSource) observer).height = height;
        }
    }
}
