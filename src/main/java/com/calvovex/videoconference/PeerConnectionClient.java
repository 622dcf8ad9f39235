/*
 * Wraps a WebRTC PeerConnectionFactory and one PeerConnection for a call: the factory is built,
 * then the connection with a local audio track and an optional camera track, then offers, answers,
 * remote descriptions and candidates are applied. Every public call queues a task, so calls take
 * effect in the order they were made. The volatile closed flag, set once by close(), makes queued
 * tasks and engine callbacks drop their work; once close() shuts the executor down, later calls
 * are logged and ignored.
 */
package com.calvovex.videoconference;

import android.content.Context;
import android.util.Log;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The meeting's peer connection. All engine work runs on one single-thread executor; calls come
 * from the UI thread and events fire on engine threads. ICE is not trickled: the offer goes out
 * through onIceGatheringChange once gathering is complete.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";
    /**
     * Process-wide: PeerConnectionFactory.initialize runs once per process however many clients
     * are created, guarded by the class lock.
     */
    private static boolean engineInitialized;

    /**
     * Tasks run one at a time in submission order, so, for example, setAudioEnabled called before
     * createPeerConnection still decides the new audio track's enabled state.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context appContext;
    private final EglBase eglBase;
    private final PeerConnectionParameters peerConnectionParameters;
    private final PeerConnectionEvents events;
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private AudioSource audioSource;
    private VideoSource videoSource;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoCapturer videoCapturer;
    private AudioTrack localAudioTrack;
    private VideoTrack localVideoTrack;
    private List<VideoSink> remoteSinks;
    /**
     * Remembered mute states, applied to tracks created later as well as to existing ones.
     */
    private boolean enableAudio = true;
    private boolean renderVideo = true;
    private Timer statsTimer;
    /**
     * Volatile because it is read on engine callback threads and the stats timer as well as on the
     * executor.
     */
    private volatile boolean closed;

    public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters peerConnectionParameters, PeerConnectionEvents events) {
        this.appContext = appContext;
        this.eglBase = eglBase;
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
    }

    /**
     * Must be called before createPeerConnection, whose task returns without doing anything while
     * factory is still null; both run on the executor, so calling them back to back is enough.
     */
    public void createPeerConnectionFactory(final PeerConnectionFactory.Options options) {
        execute(() -> {
            synchronized (PeerConnectionClient.class) {
                if (!engineInitialized) {
                    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions());
                    engineInitialized = true;
                }
            }
            factory = PeerConnectionFactory.builder().setOptions(options).createPeerConnectionFactory();
        });
    }

    public void createPeerConnection(final VideoSink localRender, final List<VideoSink> remoteSinks, final VideoCapturer videoCapturer,
                                     final SignalingClient.SignalingParameters signalingParameters) {
        // Set on the calling thread, outside the task, so close() stops and disposes this capturer
        // even if the task below returns early.
        this.videoCapturer = videoCapturer;
        execute(() -> {
            if (factory == null || closed) {
                return;
            }
            this.remoteSinks = remoteSinks;
            // Only the ICE servers from the signalling parameters are used here; initiator, offer
            // and candidates are left to the caller.
            peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(signalingParameters.iceServers), pcObserver);
            MediaStream stream = factory.createLocalMediaStream("ARDAMS");
            audioSource = factory.createAudioSource(new MediaConstraints());
            localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
            // Applies any earlier setAudioEnabled; renderVideo does the same for the video track
            // below.
            localAudioTrack.setEnabled(enableAudio);
            stream.addTrack(localAudioTrack);
            // Video is attached only when the parameters enable it and a capturer was given;
            // otherwise the stream carries audio alone.
            if (peerConnectionParameters.videoCallEnabled && videoCapturer != null) {
                videoSource = factory.createVideoSource(videoCapturer.isScreencast());
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
                // The capturer delivers frames through the SurfaceTextureHelper's capture thread
                // into the video source; initialize must come before startCapture, which takes
                // size and rate from PeerConnectionParameters.
                videoCapturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
                videoCapturer.startCapture(peerConnectionParameters.videoWidth, peerConnectionParameters.videoHeight, peerConnectionParameters.videoFps);
                localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
                localVideoTrack.setEnabled(renderVideo);
                localVideoTrack.addSink(localRender);
                stream.addTrack(localVideoTrack);
            }
            peerConnection.addStream(stream);
        });
    }

    public void createOffer() {
        execute(() -> {
            if (peerConnection != null && !closed) {
                // The resulting SDP arrives in SDPObserver.onCreateSuccess, which sets it as the
                // local description.
                peerConnection.createOffer(sdpObserver, sdpConstraints());
            }
        });
    }

    public void createAnswer() {
        execute(() -> {
            if (peerConnection != null && !closed) {
                peerConnection.createAnswer(sdpObserver, sdpConstraints());
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        execute(() -> {
            if (peerConnection != null && !closed) {
                // The result arrives in SDPObserver: onSetSuccess does nothing, onSetFailure
                // reports an error.
                peerConnection.setRemoteDescription(sdpObserver, sdp);
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        execute(() -> {
            if (peerConnection != null && !closed) {
                peerConnection.addIceCandidate(candidate);
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        execute(() -> {
            if (peerConnection != null && !closed) {
                peerConnection.removeIceCandidates(candidates);
            }
        });
    }

    public void setAudioEnabled(final boolean enable) {
        execute(() -> {
            // The flag is kept even when no track exists yet, so it takes effect when
            // createPeerConnection creates one.
            enableAudio = enable;
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(enable);
            }
        });
    }

    public void setVideoEnabled(final boolean enable) {
        execute(() -> {
            renderVideo = enable;
            if (localVideoTrack != null) {
                localVideoTrack.setEnabled(enable);
            }
        });
    }

    public void switchCamera() {
        execute(() -> {
            // Does nothing for a capturer that is not a CameraVideoCapturer; with a null handler
            // the outcome of the switch is not reported.
            if (videoCapturer instanceof CameraVideoCapturer && !closed) {
                ((CameraVideoCapturer) videoCapturer).switchCamera(null);
            }
        });
    }

    /**
     * Synchronized with close() so no timer is started after close() has cancelled the old one; a
     * repeat call replaces the previous timer, and enable false just stops it.
     */
    public synchronized void enableStatsEvents(boolean enable, int periodMs) {
        if (statsTimer != null) {
            statsTimer.cancel();
        }
        statsTimer = null;
        if (!enable || closed) {
            return;
        }
        statsTimer = new Timer("PCStats", true);
        // Fires at once and then every periodMs; each tick only queues getStats on the executor,
        // and the result arrives on an engine thread where closed is checked again.
        statsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                execute(() -> {
                    if (peerConnection != null && !closed) {
                        peerConnection.getStats(reports -> {
                            if (!closed) {
                                events.onStatsReport(reports);
                            }
                        }, null);
                    }
                });
            }
        }, 0, periodMs);
    }

    /** Frees everything (the camera too); no event is delivered afterwards. Safe to call twice. */
    public void close() {
        // The flag and the timer cancel happen under the lock, so a second close() or a racing
        // enableStatsEvents sees closed and backs off.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            if (statsTimer != null) {
                statsTimer.cancel();
            }
        }
        // Disposal is queued behind any pending tasks, which see closed and skip their work, so
        // nothing is freed while another task is using it.
        execute(() -> {
            // Order: the connection first, then capture is stopped before the sources and texture
            // helper it feeds are freed, and the factory last since the others came from it.
            if (peerConnection != null) {
                peerConnection.dispose();
            }
            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that InterruptedException cleared; disposal
                    // carries on.
                    Thread.currentThread().interrupt();
                }
                videoCapturer.dispose();
            }
            if (videoSource != null) {
                videoSource.dispose();
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
            }
            if (audioSource != null) {
                audioSource.dispose();
            }
            if (factory != null) {
                factory.dispose();
            }
            Log.d(TAG, "peer connection closed");
        });
        // The queued disposal task still runs; any task submitted after this is rejected and
        // dropped by execute().
        executor.shutdown();
    }

    public void dispose() {
        close();
    }

    /**
     * Catching RejectedExecutionException from the shut-down executor is what turns calls after
     * close() into no-ops.
     */
    private void execute(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "closed: call dropped");
        }
    }

    private MediaConstraints sdpConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // For an audio-only call this sends OfferToReceiveVideo=false.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(peerConnectionParameters.videoCallEnabled)));
        return constraints;
    }

    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // Called on engine threads; closed keeps events from reaching the app during teardown.
            if (closed) {
                return;
            }
            switch (newState) {
                case CONNECTED:
                    events.onIceConnected();
                    break;
                case COMPLETED:
                    events.onIceCompleted();
                    break;
                case DISCONNECTED:
                    events.onIceDisconnected();
                    break;
                case FAILED:
                    events.onPeerConnectionError("ICE connection failed.");
                    break;
                // NEW, CHECKING and CLOSED are not reported.
                default:
                    break;
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            // Only COMPLETE is forwarded, with the local description read at that moment, after
            // gathering has finished.
            if (!closed && newState == PeerConnection.IceGatheringState.COMPLETE) {
                events.onIceGatheringChange(newState, peerConnection.getLocalDescription());
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (!closed) {
                events.onIceCandidate(candidate);
            }
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            // Moved onto the executor so remoteSinks, set there by createPeerConnection, is read
            // on the same thread.
            execute(() -> {
                if (closed) {
                    return;
                }
                if (!stream.videoTracks.isEmpty()) {
                    // Only the first remote video track is used and fed to every sink; a stream
                    // without video skips this but is still reported.
                    for (VideoSink sink : remoteSinks) {
                        stream.videoTracks.get(0).addSink(sink);
                    }
                }
                events.onStreamAdded(stream);
            });
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }
    }

    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            execute(() -> {
                if (peerConnection == null || closed) {
                    return;
                }
                // The same observer receives the set result; the description goes to the app right
                // away without waiting for onSetSuccess.
                peerConnection.setLocalDescription(sdpObserver, sdp);
                events.onLocalDescription(sdp);
            });
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            // Failures are reported straight from the engine thread, not through the executor.
            if (!closed) {
                events.onPeerConnectionError("createSDP error: " + error);
            }
        }

        @Override
        public void onSetFailure(String error) {
            if (!closed) {
                events.onPeerConnectionError("setSDP error: " + error);
            }
        }
    }

    /** The call's data channel settings; the engine opens no data channel, so none is kept. */
    public static class DataChannelParameters {
        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits, String protocol, boolean negotiated, int id) {
        }
    }

    /** The call's media settings; only the video ones are applied, the others are not kept. */
    public static class PeerConnectionParameters {
        /**
         * Read by createPeerConnection (video on or off, capture size and rate) and by
         * sdpConstraints.
         */
        public final boolean videoCallEnabled;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing, int videoWidth, int videoHeight, int videoFps,
                                        int videoMaxBitrate, String videoCodec, boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled,
                                        int audioStartBitrate, String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile,
                                        boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC, boolean disableBuiltInNS,
                                        boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog, boolean useLegacyAudioDevice,
                                        DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
        }
    }

    /** Peer connection events, fired on engine threads. */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceGatheringChange(PeerConnection.IceGatheringState newState, SessionDescription sdp);

        void onIceConnected();

        void onIceDisconnected();

        void onIceCompleted();

        void onStreamAdded(MediaStream stream);

        void onStatsReport(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }
}
