/* Stand-in for the WebRTC Android library (its native engine cannot load here): plain Java, only the members this app calls. */
package org.webrtc;

/** Holds nothing to free. */
public class MediaSource {
    public void dispose() {
    }
}
