/* Stand-in for the WebRTC Android library (its native engine cannot load here): plain Java, only the members this app calls. */
package org.webrtc;

/** Type only: the stand-in produces no frames. */
public class VideoFrame {
}
