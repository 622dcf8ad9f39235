/* Stand-in for the WebRTC Android library (its native engine cannot load here): plain Java, only the members this app calls. */
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
