/*
 * Stand-in of the conference node (stubs/server): the SDP answer it computes for an offer.
 */
package server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Line-based SDP answerer; tolerant of unknown lines and runs of spaces. */
final class Sdp {
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Section {
        String kind;
        String mid;
        String direction = "sendrecv";
        String bandwidth;
        final List<String> payloads = new ArrayList<>();
        final Map<String, List<String>> codecLines = new LinkedHashMap<>();
        final Set<String> hasRtpmap = new HashSet<>();
    }

    private Sdp() {
    }

    /**
     * One m-section per offered one, same kind and mid, the payloads that have an rtpmap, the
     * direction mirrored, the offered bandwidth (b=AS) kept, fresh ICE credentials, a=setup:active
     * and one host candidate. Null when the offer has no m= line.
     */
    static String answer(String offer, int port) {
        List<Section> sections = parse(offer);
        if (sections.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        line(sb, "v=0");
        line(sb, "o=- " + Math.abs(RANDOM.nextLong()) + " 2 IN IP4 127.0.0.1");
        line(sb, "s=-");
        line(sb, "t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (Section s : sections) {
            bundle.append(' ').append(s.mid);
        }
        line(sb, bundle.toString());
        line(sb, "a=msid-semantic: WMS standin");
        String ufrag = token(8);
        String pwd = token(24);
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        for (Section s : sections) {
            // Every offered payload type that has an rtpmap is echoed back, while a real answerer
            // keeps only the codecs it supports.
            List<String> pts = new ArrayList<>();
            for (String pt : s.payloads) {
                if (s.hasRtpmap.contains(pt)) {
                    pts.add(pt);
                }
            }
            if (pts.isEmpty()) {
                pts.addAll(s.payloads);
            }
            line(sb, "m=" + s.kind + " 9 UDP/TLS/RTP/SAVPF " + String.join(" ", pts));
            line(sb, "c=IN IP4 127.0.0.1");
            if (s.bandwidth != null) {
                line(sb, s.bandwidth);
            }
            line(sb, "a=mid:" + s.mid);
            line(sb, "a=ice-ufrag:" + ufrag);
            line(sb, "a=ice-pwd:" + pwd);
            line(sb, "a=fingerprint:sha-256 " + fingerprint);
            line(sb, "a=setup:active");
            line(sb, "a=rtcp-mux");
            String direction = mirror(s.direction);
            line(sb, "a=" + direction);
            for (String pt : pts) {
                List<String> lines = s.codecLines.get(pt);
                if (lines != null) {
                    for (String codecLine : lines) {
                        line(sb, codecLine);
                    }
                }
            }
            if (direction.startsWith("send")) {
                line(sb, "a=msid:standin standin_" + s.kind);
                line(sb, "a=ssrc:" + (1 + RANDOM.nextInt(Integer.MAX_VALUE - 1)) + " cname:standin");
            }
            line(sb, "a=candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host");
            line(sb, "a=end-of-candidates");
        }
        return sb.toString();
    }

    private static String mirror(String direction) {
        switch (direction) {
            case "sendonly":
                return "recvonly";
            case "recvonly":
                return "sendonly";
            default:
                return direction;
        }
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        if (sdp == null) {
            return sections;
        }
        Section current = null;
        for (String raw : sdp.split("\r?\n")) {
            String line = raw.trim().replaceAll("\\s+", " ");
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                current = new Section();
                current.kind = parts[0];
                current.mid = String.valueOf(sections.size());
                for (int i = 3; i < parts.length; i++) {
                    current.payloads.add(parts[i]);
                }
                sections.add(current);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring(6);
            } else if (line.startsWith("b=AS:")) {
                current.bandwidth = line;
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                current.direction = line.substring(2);
            } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:")) {
                String pt = line.substring(line.indexOf(':') + 1).split(" ")[0];
                if (line.startsWith("a=rtpmap:")) {
                    current.hasRtpmap.add(pt);
                }
                current.codecLines.computeIfAbsent(pt, k -> new ArrayList<>()).add(line);
            }
        }
        return sections;
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static void line(StringBuilder sb, String text) {
        sb.append(text).append("\r\n");
    }
}
