/*
 * Turns the chat stream into listener calls: EventStream reads and decodes each event on its
 * reader thread, and onEvent keeps the two names it knows and ignores all others.
 */
package com.calvovex.videoconference.events;

import com.calvovex.videoconference.bean.AttendeeBean;
import com.google.gson.JsonObject;

/** The conference's chat stream: messages and the voice-activated layout switch. */
public class ChatEventSource extends EventStream {
    private final Listener listener;

    public ChatEventSource(String url, Listener listener) {
        super(url);
        this.listener = listener;
    }

    @Override
    void onEvent(String event, JsonObject data) {
        if ("message_received".equals(event)) {
            // Data that Gson cannot map to AttendeeBean throws here; EventStream.deliver catches
            // and logs it, so the stream keeps running.
            listener.onChatMessage(GSON.fromJson(data, AttendeeBean.class));
        } else if ("video_mode".equals(event)) {
            listener.onVideoModeChanged(text(data, "mode"), text(data, "status"));
        }
    }

    /** Called on the stream's thread. */
    public interface Listener {
        void onChatMessage(AttendeeBean msg);

        void onVideoModeChanged(String mode, String status);
    }
}
