/*
 * Drives one WebRTC screen-share peer connection. Every WebRTC object is built and disposed on one
 * single-thread executor: start creates the factory and connection and then an offer or answer,
 * Engine receives the SDP and ICE callbacks, and close queues disposal and shuts the executor
 * down. Meeting-side sessions pass the gathered offer to negotiate, which talks to ApiClient and
 * applies the answer. recv_pc sessions need setRemoteSdp before start. closed and
 * disconnectReported, changed under the object's lock, make close run once and keep the disconnect
 * report to one.
 */
package com.calvovex.videoconference.session;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.api.callback.ApiCallback;
import com.calvovex.videoconference.bean.RemoteSdpResult;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * One screen-share link with its own factory, peer connection and EglBase, built in start() on
 * its own thread. Meeting-side types send their offer (once ICE gathering is complete) as a
 * presentation call of the conference; recv_pc types answer the PC's offer given by setRemoteSdp.
 * A dropped link or a failed request is reported once through onScreenShareDisconnected.
 */
public class MediaSession {
    /**
     * The first three are meeting-side and create offers; the recv_pc types answer. Only recv_pc
     * hands the remote stream to onRemoteStream.
     */
    public enum Type { send_share_to_meet, send_to_meet, recv_meet, recv_pc, recv_pc_only }

    private static final String TAG = "MediaSession";
    /**
     * One thread keeps peer-connection calls in order; after close shuts it down, execute logs and
     * drops new tasks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context context;
    private final SessionEvents events;
    private final List<PeerConnection.IceServer> iceServers;
    private final Type type;
    private final VideoCapturer capturer;
    private final Engine engine = new Engine();
    /**
     * Used only by send_to_meet and only if set before start.
     */
    private MediaStream stream;
    private String remoteSdp;
    private String sessionId;

    private EglBase eglBase;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private VideoSource videoSource;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoTrack remoteVideoTrack;
    private SurfaceViewRenderer renderer;
    /**
     * These four are filled in negotiate and reused by close to end the call on the server.
     */
    private String token;
    private String participantId;
    private String roomId;
    private String callUuid;
    /**
     * Volatile because WebRTC and ApiClient callbacks read it from other threads.
     */
    private volatile boolean closed;
    private boolean disconnectReported;

    public MediaSession(Context context, SessionEvents events, List<PeerConnection.IceServer> iceServers, Type type, VideoCapturer capturer) {
        this.context = context.getApplicationContext();
        this.events = events;
        this.iceServers = iceServers;
        this.type = type;
        this.capturer = capturer;
    }

    public void setStream(MediaStream stream) {
        this.stream = stream;
    }

    public void setRemoteSdp(String sdp) {
        remoteSdp = sdp;
    }

    public void setSessionId(String id) {
        sessionId = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Type getType() {
        return type;
    }

    public void start() {
        execute(() -> {
            eglBase = EglBase.create();
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
            factory = PeerConnectionFactory.builder().setOptions(new PeerConnectionFactory.Options()).createPeerConnectionFactory();
            peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), engine);
            MediaConstraints constraints = new MediaConstraints();
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
            // Audio is never requested; video is requested only for recv_meet.
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(type == Type.recv_meet)));
            // The screen is captured at the display's pixel size at 15 fps into a "SHARE" stream;
            // without a capturer this type sends no track.
            if (type == Type.send_share_to_meet && capturer != null) {
                videoSource = factory.createVideoSource(true);
                surfaceTextureHelper = SurfaceTextureHelper.create("ShareCaptureThread", eglBase.getEglBaseContext());
                capturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                capturer.startCapture(dm.widthPixels, dm.heightPixels, 15);
                MediaStream share = factory.createLocalMediaStream("SHARE");
                share.addTrack(factory.createVideoTrack("SHAREv0", videoSource));
                peerConnection.addStream(share);
            } else if (type == Type.send_to_meet && stream != null) {
                peerConnection.addStream(stream);
            }
            // Meeting side offers; the PC side applies remoteSdp as the offer and then answers, so
            // setRemoteSdp must come before start.
            if (isMeetingSide()) {
                peerConnection.createOffer(engine, constraints);
            } else {
                peerConnection.setRemoteDescription(engine, new SessionDescription(SessionDescription.Type.OFFER, remoteSdp));
                peerConnection.createAnswer(engine, constraints);
            }
        });
    }

    /** Idempotent and silent; a meeting-side call that was placed is disconnected on the server. */
    public void close() {
        // The flag changes under the lock, so concurrent close calls run the teardown once.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // callUuid is set only once sendSdp succeeded, so the server disconnect happens only for a
        // call that was placed.
        if (isMeetingSide() && callUuid != null) {
            ApiClient.getInstance(context).disconnectCall(token, participantId, callUuid, roomId);
        }
        // Disposal order: detach the sink, stop capture, then the peer connection before its
        // source, helper and factory, and eglBase last since the others used its context.
        execute(() -> {
            if (remoteVideoTrack != null && renderer != null) {
                remoteVideoTrack.removeSink(renderer);
            }
            if (type == Type.send_share_to_meet && capturer != null) {
                try {
                    capturer.stopCapture();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                capturer.dispose();
            }
            if (peerConnection != null) {
                peerConnection.dispose();
            }
            if (videoSource != null) {
                videoSource.dispose();
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
            }
            if (factory != null) {
                factory.dispose();
            }
            if (eglBase != null) {
                eglBase.release();
            }
        });
        // shutdown still runs the queued disposal task, then rejects later tasks.
        executor.shutdown();
    }

    private boolean isMeetingSide() {
        return type == Type.send_share_to_meet || type == Type.send_to_meet || type == Type.recv_meet;
    }

    private void execute(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "closed: dropped");
        }
    }

    private void disconnected(String why) {
        synchronized (this) {
            // A closed session never reports, and only the first failure does: ICE DISCONNECTED
            // then FAILED gives one callback.
            if (closed || disconnectReported) {
                return;
            }
            disconnectReported = true;
        }
        Log.w(TAG, type + " session lost: " + why);
        events.onScreenShareDisconnected();
    }

    /** Sends the complete offer as a presentation call, acknowledges it, then applies the answer. */
    private void negotiate(SessionDescription offer) {
        // Kept in fields so close can disconnect this call later.
        token = events.getRoomToken();
        participantId = events.getParticipantId();
        roomId = events.getRoomId();
        final ApiClient api = ApiClient.getInstance(context);
        api.sendSdp(true, type == Type.recv_meet, token, participantId, offer.description, new ApiCallback<RemoteSdpResult.SDPResultBean>() {
            @Override
            public void onSuccess(final RemoteSdpResult.SDPResultBean result) {
                // A session closed while the request was pending ignores the answer.
                if (closed) {
                    return;
                }
                callUuid = result.getCall_uuid();
                api.startMedia(token, participantId, callUuid, roomId, new ApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean started) {
                        // Applied on the session thread, like every other peer-connection call.
                        execute(() -> peerConnection.setRemoteDescription(engine, new SessionDescription(SessionDescription.Type.ANSWER, result.getSdp())));
                    }

                    @Override
                    public void onError(String message) {
                        disconnected(message);
                    }
                }, false);
            }

            @Override
            public void onError(String message) {
                disconnected(message);
            }
        }, false);
    }

    private class Engine implements PeerConnection.Observer, SdpObserver {
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            if (state == PeerConnection.IceConnectionState.DISCONNECTED || state == PeerConnection.IceConnectionState.FAILED) {
                disconnected("ICE " + state);
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            // Waits for complete gathering, so the local description already holds all candidates
            // and onIceCandidate needs no work.
            if (state != PeerConnection.IceGatheringState.COMPLETE || closed) {
                return;
            }
            final SessionDescription local = peerConnection.getLocalDescription();
            if (isMeetingSide()) {
                negotiate(local);
            } else {
                // The PC-side answer is only logged here.
                Log.i(TAG, "answer for PC share " + sessionId + ":\n" + local.description);
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
        }

        @Override
        public void onAddStream(MediaStream remote) {
            // Sending types render nothing; the receiving types draw the first video track into
            // the renderer the events supply, or skip drawing if it returns null.
            if (closed || type == Type.send_share_to_meet || type == Type.send_to_meet) {
                return;
            }
            if (!remote.videoTracks.isEmpty()) {
                remoteVideoTrack = remote.videoTracks.get(0);
                renderer = events.getShareScreenRenderer(eglBase);
                if (renderer != null) {
                    remoteVideoTrack.addSink(renderer);
                }
            }
            if (type == Type.recv_pc) {
                events.onRemoteStream(remote);
            }
        }

        @Override
        public void onRemoveStream(MediaStream remote) {
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            if (!closed) {
                // Setting the local description starts ICE gathering, which leads to
                // onIceGatheringChange.
                peerConnection.setLocalDescription(this, sdp);
            }
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            // Any create or set failure ends the session through the single disconnect report.
            disconnected(error);
        }

        @Override
        public void onSetFailure(String error) {
            disconnected(error);
        }
    }
}
