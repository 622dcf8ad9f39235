/* Stand-in for the WebRTC Android library (its native engine cannot load here): plain Java, only the members this app calls. */
package org.webrtc;

public class IceCandidate {
    public final String sdp;

    IceCandidate(String sdp) {
        this.sdp = sdp;
    }
}
