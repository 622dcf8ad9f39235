package com.calvovex.videoconference;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * Room signalling. The meeting here is joined through the conference API instead, so the clients
 * are only built and disconnected.
 */
public interface SignalingClient {
    void disconnectFromRoom();

    /** The room to join; no client here connects one, so nothing of it is kept. */
    class RoomConnectionParameters {
        public RoomConnectionParameters(String roomUrl, String roomId, boolean loopback, String urlParameters) {
        }
    }

    class SignalingParameters {
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        /** clientId and the web socket URLs belong to room signalling, which is not used here. */
        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator, String clientId, String wssUrl,
                                   String wssPostUrl, SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }

    interface SignalingEvents {
        void onConnectionParamsReady(SignalingParameters params);

        void onRemoteDescription(SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

        void onChannelClose();

        void onChannelError(String description);
    }
}
