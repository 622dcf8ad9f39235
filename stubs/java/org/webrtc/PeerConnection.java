/* Stand-in for the WebRTC Android library (its native engine cannot load here): plain Java, only the members this app calls. */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds its offer or answer from the tracks of the added streams and the constraints, parses a
 * remote description line by line, gathers one host candidate per m-section once the local
 * description is set, and when both descriptions are set adds the remote stream and reports ICE
 * CONNECTED. It never drops the link by itself. Stats count what passed since then; the video target
 * bitrate is the remote description's b=AS, and nothing received is decoded, so no received frame
 * size or delay is reported. Callbacks run on the factory's event thread.
 */
public class PeerConnection {
    public static class IceServer {
    }

    public static class RTCConfiguration {
        /**
         * The ICE server list is dropped; the library uses it for STUN and TURN, while here the
         * only candidate is the fixed loopback host one.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);
    }

    private static final String CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host";
    /**
     * The codec lists are fixed, whereas the library offers what its engine and the device's
     * codecs support.
     */
    private static final String[] AUDIO_CODECS = {"111 opus/48000/2"};
    private static final String[] VIDEO_CODECS = {"96 VP8/90000", "97 rtx/90000|apt=96", "98 VP9/90000", "99 rtx/90000|apt=98",
            "100 H264/90000|level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f", "101 rtx/90000|apt=100"};
    private static final Random RANDOM = new Random();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final String ufrag = letters(4);
    private final String pwd = letters(24);
    private final String fingerprint;
    private volatile boolean closed;
    private volatile SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private List<Section> localSections;
    private List<Section> remoteSections;
    private boolean gathered;
    private IceConnectionState state = IceConnectionState.NEW;
    private MediaStream remoteStream;
    private String videoCodec = "VP8";

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        StringBuilder fp = new StringBuilder();
        // The fingerprint is 32 random bytes in hex with no certificate behind it, whereas the
        // library derives it from the DTLS certificate it generates.
        for (int i = 0; i < 32; i++) {
            fp.append(i > 0 ? ":" : "").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        fingerprint = fp.toString();
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(() -> {
            StringBuilder body = new StringBuilder();
            int mid = 0;
            for (String kind : new String[]{MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND}) {
                MediaStreamTrack track = localTrack(kind);
                boolean receive = constraint(constraints, kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo", track != null);
                if (track == null && !receive) {
                    continue;
                }
                Section s = new Section(kind, String.valueOf(mid++));
                for (String codec : kind.equals("audio") ? AUDIO_CODECS : VIDEO_CODECS) {
                    String[] parts = codec.split("[ |]");
                    s.payloads.add(parts[0]);
                    s.rtpmap.put(parts[0], parts[1]);
                    if (parts.length > 2) {
                        s.fmtp.put(parts[0], parts[2]);
                    }
                }
                s.direction = track == null ? "recvonly" : receive ? "sendrecv" : "sendonly";
                body.append(write(s, track, "actpass"));
            }
            if (mid == 0) {
                sdpObserver.onCreateFailure("Nothing to offer: no track and nothing to receive");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, header(mid) + body));
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("No remote offer to answer");
                return;
            }
            StringBuilder body = new StringBuilder();
            for (Section offered : remoteSections) {
                MediaStreamTrack track = localTrack(offered.kind);
                boolean send = track != null && offered.receives();
                boolean receive = offered.sends();
                Section s = new Section(offered.kind, offered.mid);
                s.payloads.addAll(offered.payloads);
                s.rtpmap.putAll(offered.rtpmap);
                s.fmtp.putAll(offered.fmtp);
                s.direction = send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive";
                body.append(write(s, send ? track : null, "active"));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, header(remoteSections.size()) + body));
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            localSections = parse(sdp.description);
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            if (!gathered) {
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                StringBuilder withCandidates = new StringBuilder();
                int section = -1;
                for (String line : sdp.description.split("\r\n")) {
                    if (line.startsWith("m=") && section >= 0) {
                        withCandidates.append("a=").append(CANDIDATE).append("\r\n");
                    }
                    if (line.startsWith("m=")) {
                        section++;
                    }
                    withCandidates.append(line).append("\r\n");
                }
                if (section >= 0) {
                    withCandidates.append("a=").append(CANDIDATE).append("\r\n");
                }
                for (int i = 0; i < localSections.size(); i++) {
                    observer.onIceCandidate(new IceCandidate(CANDIDATE));
                }
                localDescription = new SessionDescription(sdp.type, withCandidates.toString());
                gathered = true;
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            connectWhenReady();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            List<Section> sections = parse(sdp.description == null ? "" : sdp.description);
            if (sections.isEmpty()) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type + " sdp: no m= line");
                return;
            }
            remoteSections = sections;
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            connectWhenReady();
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    /**
     * The candidate is ignored and only the closed flag is checked, whereas the library hands the
     * candidate to ICE.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return !closed;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        return !closed;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * The track argument is ignored, so reports cover every local and remote track, whereas the
     * library limits them to the given track when one is passed.
     */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        post(() -> {
            List<StatsReport> reports = new ArrayList<>();
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack t : tracks(stream)) {
                    reports.add(ssrcReport(t, true));
                }
            }
            if (remoteStream != null) {
                for (MediaStreamTrack t : tracks(remoteStream)) {
                    reports.add(ssrcReport(t, false));
                }
            }
            String sendKbps = videoSendBandwidth();
            if (sendKbps != null) {
                reports.add(new StatsReport("bweforvideo", "VideoBwe", new StatsReport.Value[]{new StatsReport.Value("googTargetEncBitrate", sendKbps + "000")}));
            }
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        });
        return !closed;
    }

    public void close() {
        closed = true;
        state = IceConnectionState.CLOSED;
    }

    public void dispose() {
        close();
    }

    private void post(Runnable task) {
        factory.post(() -> {
            if (!closed) {
                task.run();
            }
        });
    }

    private void connectWhenReady() {
        if (state != IceConnectionState.NEW || localDescription == null || remoteDescription == null || !gathered) {
            return;
        }
        MediaStream stream = new MediaStream();
        for (int i = 0; i < remoteSections.size(); i++) {
            Section s = remoteSections.get(i);
            if (!s.sends()) {
                continue;
            }
            if (s.kind.equals("audio")) {
                stream.addTrack(new AudioTrack("remote_a" + i));
            }
            if (s.kind.equals("video")) {
                stream.addTrack(new VideoTrack("remote_v" + i, null));
            }
        }
        for (Section s : remoteDescription.type == SessionDescription.Type.ANSWER ? remoteSections : localSections) {
            if (s.kind.equals("video") && !s.payloads.isEmpty()) {
                videoCodec = s.rtpmap.get(s.payloads.get(0)).split("/")[0];
                break;
            }
        }
        remoteStream = stream;
        if (!tracks(stream).isEmpty()) {
            observer.onAddStream(stream);
        }
        // The two states are reported back to back without any connectivity check, whereas the
        // library reaches CONNECTED only after a candidate pair succeeds.
        state = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(state);
        state = IceConnectionState.CONNECTED;
        for (MediaStream local : localStreams) {
            for (MediaStreamTrack t : tracks(local)) {
                t.startFlowing();
            }
        }
        for (MediaStreamTrack t : tracks(stream)) {
            t.startFlowing();
        }
        observer.onIceConnectionChange(state);
    }

    private StatsReport ssrcReport(MediaStreamTrack t, boolean send) {
        boolean video = t instanceof VideoTrack;
        // Counts are derived from flowed time, not from real packets: video at 100 packets/s and
        // 1000 bytes each, audio at 50/s and 100 bytes each; a video track that flowed 2500 ms
        // gives 250 packets and 250000 bytes.
        long packets = t.flowedMs() * (video ? 100 : 50) / 1000;
        List<StatsReport.Value> values = new ArrayList<>();
        values.add(new StatsReport.Value("mediaType", t.kind()));
        values.add(new StatsReport.Value(send ? "packetsSent" : "packetsReceived", String.valueOf(packets)));
        // No loss is ever reported, since no network is used.
        values.add(new StatsReport.Value("packetsLost", "0"));
        values.add(new StatsReport.Value(send ? "bytesSent" : "bytesReceived", String.valueOf(packets * (video ? 1000 : 100))));
        values.add(new StatsReport.Value("googCodecName", video ? videoCodec : "opus"));
        if (video && send) {
            VideoSource source = ((VideoTrack) t).source;
            values.add(new StatsReport.Value("googFrameWidthSent", String.valueOf(source == null ? 0 : source.width)));
            values.add(new StatsReport.Value("googFrameHeightSent", String.valueOf(source == null ? 0 : source.height)));
        }
        return new StatsReport("ssrc_" + t.ssrc + (send ? "_send" : "_recv"), "ssrc", values.toArray(new StatsReport.Value[0]));
    }

    /** The video bandwidth (b=AS, kbps) the remote description grants what this side sends; null when none is sent or set. */
    private String videoSendBandwidth() {
        if (localTrack(MediaStreamTrack.VIDEO_TRACK_KIND) == null || remoteSections == null) {
            return null;
        }
        for (Section s : remoteSections) {
            if (s.kind.equals("video") && s.receives()) {
                return s.bandwidth;
            }
        }
        return null;
    }

    private MediaStreamTrack localTrack(String kind) {
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack t : tracks(stream)) {
                if (t.kind().equals(kind)) {
                    return t;
                }
            }
        }
        return null;
    }

    private static List<MediaStreamTrack> tracks(MediaStream stream) {
        List<MediaStreamTrack> all = new ArrayList<>(stream.audioTracks);
        all.addAll(stream.videoTracks);
        return all;
    }

    private static boolean constraint(MediaConstraints constraints, String key, boolean fallback) {
        if (constraints != null) {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (pair.getKey().equals(key)) {
                    return Boolean.parseBoolean(pair.getValue());
                }
            }
        }
        return fallback;
    }

    private String header(int sections) {
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (int i = 0; i < sections; i++) {
            bundle.append(' ').append(i);
        }
        return "v=0\r\no=- " + (1 + RANDOM.nextInt(Integer.MAX_VALUE)) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + bundle + "\r\n";
    }

    private String write(Section s, MediaStreamTrack sending, String setup) {
        StringBuilder b = new StringBuilder("m=").append(s.kind).append(" 9 UDP/TLS/RTP/SAVPF");
        for (String pt : s.payloads) {
            b.append(' ').append(pt);
        }
        b.append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag)
                .append("\r\na=ice-pwd:").append(pwd).append("\r\na=fingerprint:sha-256 ").append(fingerprint)
                .append("\r\na=setup:").append(setup).append("\r\na=mid:").append(s.mid)
                .append("\r\na=").append(s.direction).append("\r\na=rtcp-mux\r\n");
        for (String pt : s.payloads) {
            b.append("a=rtpmap:").append(pt).append(' ').append(s.rtpmap.get(pt)).append("\r\n");
            if (s.fmtp.containsKey(pt)) {
                b.append("a=fmtp:").append(pt).append(' ').append(s.fmtp.get(pt)).append("\r\n");
            }
        }
        if (sending != null) {
            b.append("a=ssrc:").append(sending.ssrc).append(" msid:stream ").append(sending.id()).append("\r\n");
        }
        return b.toString();
    }

    /** Line based and tolerant: unknown lines are skipped, runs of spaces allowed; payloads without an rtpmap are dropped. */
    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        List<List<String>> order = new ArrayList<>();
        Section s = null;
        for (String raw : sdp.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                String[] tokens = line.substring(2).trim().split("\\s+");
                s = new Section(tokens[0], String.valueOf(sections.size()));
                sections.add(s);
                List<String> pts = new ArrayList<>();
                for (int i = 3; i < tokens.length; i++) {
                    pts.add(tokens[i]);
                }
                order.add(pts);
            } else if (s == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                s.mid = line.substring(6);
            } else if (line.startsWith("b=AS:")) {
                s.bandwidth = line.substring(5);
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                s.direction = line.substring(2);
            } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:")) {
                String[] kv = line.substring(line.indexOf(':') + 1).trim().split("\\s+", 2);
                if (kv.length == 2) {
                    (line.startsWith("a=rtpmap:") ? s.rtpmap : s.fmtp).put(kv[0], kv[1]);
                }
            }
        }
        for (int i = 0; i < sections.size(); i++) {
            for (String pt : order.get(i)) {
                if (sections.get(i).rtpmap.containsKey(pt)) {
                    sections.get(i).payloads.add(pt);
                }
            }
        }
        return sections;
    }

    private static String letters(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append((char) ('a' + RANDOM.nextInt(26)));
        }
        return b.toString();
    }

    private static class Section {
        final String kind;
        String mid;
        String direction = "sendrecv";
        String bandwidth;
        final List<String> payloads = new ArrayList<>();
        final Map<String, String> rtpmap = new HashMap<>();
        final Map<String, String> fmtp = new HashMap<>();

        Section(String kind, String mid) {
            this.kind = kind;
            this.mid = mid;
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }
}
