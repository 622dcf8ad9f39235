/* Stand-in for the WebRTC Android library (its native engine cannot load here): plain Java, only the members this app calls. */
package org.webrtc;

import java.util.Random;

/** Keeps its enabled flag and counts how long media flowed through it once its connection is up. */
public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";
    private static final Random RANDOM = new Random();

    final long ssrc = 2000000000L + RANDOM.nextInt(1000000000);
    private final String id;
    private final String kind;
    private boolean enabled = true;
    private long flowingSince = -1;
    private long flowedMs;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public synchronized boolean setEnabled(boolean enable) {
        long now = System.currentTimeMillis();
        if (flowingSince >= 0 && enabled && !enable) {
            flowedMs += now - flowingSince;
            flowingSince = 0;
        } else if (flowingSince >= 0 && !enabled && enable) {
            flowingSince = now;
        }
        enabled = enable;
        return true;
    }

    /** Media starts to flow (ICE connected); a disabled track sends nothing until enabled. */
    synchronized void startFlowing() {
        if (flowingSince < 0) {
            flowingSince = System.currentTimeMillis();
        }
    }

    synchronized long flowedMs() {
        return flowedMs + (flowingSince >= 0 && enabled ? System.currentTimeMillis() - flowingSince : 0);
    }
}
