package com.calvovex.videoconference.session;

import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

/** What a MediaSession reports to, and reads from, the call screen. Called on engine threads. */
public interface SessionEvents {
    void onRemoteStream(MediaStream stream);

    SurfaceViewRenderer getShareScreenRenderer(EglBase eglBase);

    void onScreenShareDisconnected();

    String getRoomId();

    String getRoomToken();

    String getParticipantId();
}
