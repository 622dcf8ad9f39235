package com.calvovex.videoconference;

/**
 * Signalling over the room server's web socket. The call screen builds it on every join but never
 * connects a room, so there is nothing to open or close.
 */
public class WebSocketRtcClient implements SignalingClient {
    public WebSocketRtcClient(SignalingEvents events) {
    }

    @Override
    public void disconnectFromRoom() {
    }
}
