package com.calvovex.videoconference;

import java.util.regex.Pattern;

/**
 * Signalling straight to a peer whose room id is an address. Built, never connected, like
 * WebSocketRtcClient.
 */
public class DirectRtcClient implements SignalingClient {
    /** An IPv4 dotted quad, an IPv6 literal (in brackets, or bare with two or more ':'), or localhost; an optional :port. */
    public static final Pattern IP_PATTERN = Pattern.compile(
            "(localhost|\\d{1,3}(\\.\\d{1,3}){3}|\\[[0-9a-fA-F:.]+\\]|[0-9a-fA-F]*:[0-9a-fA-F]*:[0-9a-fA-F:.]*)(:\\d{1,5})?");
    public DirectRtcClient(SignalingEvents events) {
    }

    @Override
    public void disconnectFromRoom() {
    }
}
