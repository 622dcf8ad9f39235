/*
 * Stand-in of the conference node (stubs/server): the live state of one meeting room. Guarded by
 * the StandInServer's lock.
 */
package server;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Room {
    static final String TERMINATED = "Conference terminated by another participant";
    static final String REMOVED = "Disconnected by another participant";

    static final class Participant {
        final String uuid;
        final String displayName;
        final String role;
        String mainCall;
        String spotlight = "0";
        boolean muted;
        boolean active;
        final List<EventStream> streams = new ArrayList<>();

        Participant(String uuid, String displayName, String role) {
            this.uuid = uuid;
            this.displayName = displayName;
            this.role = role;
        }
    }

    static final class Call {
        final String uuid;
        final String participant;
        /** null for the main call, "send" or "receive" for a presentation call. */
        final String present;
        boolean acked;

        Call(String uuid, String participant, String present) {
            this.uuid = uuid;
            this.participant = participant;
            this.present = present;
        }
    }

    private final Gson gson;
    final Data.RoomData data;
    final Map<String, Participant> participants = new LinkedHashMap<>();
    final Map<String, Call> calls = new LinkedHashMap<>();
    final List<EventStream> chatStreams = new ArrayList<>();
    final List<Map<String, Object>> messages = new ArrayList<>();
    String serviceType;
    String presenterUuid;
    String presenterName;
    boolean allMuted;
    boolean locked;
    /** Set when the meeting was ended for all; cleared by the next join. */
    boolean ended;

    Room(Data.RoomData data, Gson gson) {
        this.data = data;
        this.gson = gson;
        this.serviceType = data.serviceType;
    }

    boolean matches(String key) {
        return key != null && (key.equals(data.vmr) || key.equals(data.hostPasscode) || key.equals(data.guestPasscode));
    }

    /** By uuid or display name. */
    Participant find(String key) {
        for (Participant p : participants.values()) {
            if (p.uuid.equals(key) || p.displayName.equals(key)) {
                return p;
            }
        }
        return null;
    }

    Map<String, Object> participantUpdate(Participant p) {
        return StandInServer.map("uuid", p.uuid, "display_name", p.displayName, "role", p.role,
                "service_type", serviceType, "spotlight", p.spotlight, "is_muted", p.muted ? "YES" : "NO");
    }

    Map<String, Object> conferenceUpdate() {
        return StandInServer.map("all_muted", allMuted, "locked", locked);
    }

    Map<String, Object> presentationStart() {
        return StandInServer.map("presenter_name", presenterName, "presenter_uri", "sip:" + presenterName,
                "presenter_uuid", presenterUuid);
    }

    /** To the conference streams of every participant except one (may be null). */
    void toConference(String event, Object data, Participant except) {
        for (Participant p : participants.values()) {
            if (p != except) {
                toParticipant(p, event, data);
            }
        }
    }

    void toParticipant(Participant p, String event, Object data) {
        String json = gson.toJson(data);
        for (EventStream s : p.streams) {
            s.send(event, json);
        }
    }

    void toChat(String event, Object data) {
        String json = gson.toJson(data);
        for (EventStream s : chatStreams) {
            s.send(event, json);
        }
    }

    /** Events a new conference stream starts with. */
    void greet(Participant self, EventStream s) {
        s.send("participant_update", gson.toJson(participantUpdate(self)));
        for (Participant p : participants.values()) {
            if (p != self && p.active) {
                s.send("participant_update", gson.toJson(participantUpdate(p)));
            }
        }
        s.send("conference_update", gson.toJson(conferenceUpdate()));
        if (presenterName != null) {
            s.send("presentation_start", gson.toJson(presentationStart()));
        }
    }

    /** presentation_start to everybody but {@code except} (may be null). */
    void startPresentation(String uuid, String name, Participant except) {
        presenterUuid = uuid;
        presenterName = name;
        toConference("presentation_start", presentationStart(), except);
    }

    void stopPresentation(Participant except) {
        presenterUuid = null;
        presenterName = null;
        toConference("presentation_stop", StandInServer.map(), except);
    }

    /** Kept, and sent on the chat streams. */
    void chat(String uuid, String origin, String payload, String role) {
        Map<String, Object> msg = StandInServer.map("uuid", uuid, "origin", origin, "payload", payload,
                "protocol", "text/plain", "role", role);
        messages.add(msg);
        toChat("message_received", msg);
    }

    /** The participant leaves: its calls end, its streams close, the others are told. */
    void leave(Participant p) {
        participants.remove(p.uuid);
        calls.values().removeIf(c -> c.participant.equals(p.uuid));
        for (EventStream s : p.streams) {
            s.close();
        }
        if (p.uuid.equals(presenterUuid)) {
            stopPresentation(null);
        }
        toConference("participant_delete", StandInServer.map("uuid", p.uuid), null);
    }

    /** Everybody leaves; the room's settings go back to the data file's. */
    void empty() {
        for (Participant p : participants.values()) {
            for (EventStream s : p.streams) {
                s.close();
            }
        }
        participants.clear();
        calls.clear();
        presenterUuid = null;
        presenterName = null;
        allMuted = false;
        locked = false;
        serviceType = data.serviceType;
        ended = true;
    }

    Map<String, Object> snapshot() {
        List<Object> people = new ArrayList<>();
        for (Participant p : participants.values()) {
            people.add(StandInServer.map("uuid", p.uuid, "display_name", p.displayName, "role", p.role,
                    "call_uuid", p.mainCall, "active", p.active, "spotlight", p.spotlight, "is_muted", p.muted,
                    "streams", p.streams.size()));
        }
        List<Object> callList = new ArrayList<>();
        for (Call c : calls.values()) {
            callList.add(StandInServer.map("call_uuid", c.uuid, "participant", c.participant, "present", c.present,
                    "acked", c.acked));
        }
        return StandInServer.map("room", data.vmr, "participants", people, "presenter", presenterName,
                "all_muted", allMuted, "locked", locked, "service_type", serviceType,
                "messages", new ArrayList<>(messages), "calls", callList, "chat_streams", chatStreams.size(),
                "ended", ended);
    }
}
