/*
 * Maps the conference event stream onto Listener calls. EventStream reads each server-sent event
 * on its reader thread and hands it to onEvent, which routes five event names to the listener and
 * drops the rest. Fields are passed as strings read with text(), so a missing or JSON-null field
 * reaches the listener as null.
 */
package com.calvovex.videoconference.events;

import com.calvovex.videoconference.bean.Presenter;
import com.google.gson.JsonObject;

/** The conference's event stream: presentations, mute and lock, participants, call ends. */
public class MeetEventSource extends EventStream {
    private final Listener listener;

    public MeetEventSource(String url, Listener listener) {
        super(url);
        this.listener = listener;
    }

    @Override
    void onEvent(String event, JsonObject data) {
        switch (event) {
            case "participant_update":
                // Argument order follows Listener.onSpotlightChanged: service_type becomes
                // meetType and uuid becomes participantId.
                listener.onSpotlightChanged(text(data, "service_type"), text(data, "spotlight"), text(data, "display_name"), text(data, "is_muted"), text(data, "uuid"));
                break;
            case "presentation_start":
                // The whole data object maps to Presenter; a mismatch throws, and deliver logs it
                // instead of calling the listener.
                listener.onPresentationStart(GSON.fromJson(data, Presenter.class));
                break;
            case "presentation_stop":
                listener.onPresentationStop();
                break;
            case "conference_update":
                listener.onMuteAndLockChanged(text(data, "all_muted"), text(data, "locked"));
                break;
            case "call_disconnected":
                listener.onCallFinished(text(data, "call_uuid"), text(data, "reason"));
                break;
            default:
                break;
        }
    }

    /** Called on the stream's thread. */
    public interface Listener {
        void onPresentationStart(Presenter presenter);

        void onPresentationStop();

        void onMuteAndLockChanged(String isAllMute, String isRoomLock);

        void onSpotlightChanged(String meetType, String isOnSpotlight, String userName, String isMuted, String participantId);

        void onCallFinished(String callUuid, String reason);
    }
}
