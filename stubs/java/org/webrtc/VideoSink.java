/* Stand-in for the WebRTC Android library (its native engine cannot load here): plain Java, only the members this app calls. */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
