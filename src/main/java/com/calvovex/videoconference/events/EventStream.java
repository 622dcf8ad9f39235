package com.calvovex.videoconference.events;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * Reads a server-sent event stream on its own thread. Events go to onEvent on that thread until
 * stop(). The stream is not reopened when it ends.
 */
public abstract class EventStream {
    private static final String TAG = "EventStream";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
    static final Gson GSON = new Gson();
    private final String url;
    private Call call;
    private volatile boolean stopped;

    EventStream(String url) {
        this.url = url;
    }

    public void start() {
        Thread reader = new Thread(this::read, getClass().getSimpleName());
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void stop() {
        stopped = true;
        if (call != null) {
            call.cancel();
        }
    }

    private void read() {
        Call current;
        try {
            synchronized (this) {
                if (stopped) {
                    return;
                }
                call = CLIENT.newCall(new Request.Builder().url(url).header("Accept", "text/event-stream").build());
                current = call;
            }
            try (Response response = current.execute()) {
                if (!response.isSuccessful()) {
                    Log.w(TAG, url + ": HTTP " + response.code());
                    return;
                }
                readEvents(response.body().source(), this::deliver);
                Log.i(TAG, url + ": stream ended");
            }
        } catch (Exception e) {
            if (!stopped) {
                Log.w(TAG, url + ": stream failed: " + e);
            }
        }
    }

    /**
     * Reads the events of a stream until it ends: "event:" and "data:" lines, a blank line ends an
     * event (one without a name is a "message"), ":" lines are comments.
     */
    public static void readEvents(BufferedSource source, Sink sink) throws IOException {
        String event = null;
        StringBuilder data = new StringBuilder();
        String line;
        while ((line = source.readUtf8Line()) != null) {
            if (line.isEmpty()) {
                if (event != null || data.length() > 0) {
                    sink.onEvent(event == null ? "message" : event, data.toString());
                }
                event = null;
                data.setLength(0);
            } else if (line.startsWith("event:")) {
                event = line.substring(6).trim();
            } else if (line.startsWith("data:")) {
                data.append(data.length() > 0 ? "\n" : "").append(line.substring(5).trim());
            }
        }
    }

    /** Receives each event readEvents reads, on the reading thread. */
    public interface Sink {
        void onEvent(String event, String data);
    }

    private void deliver(String event, String data) {
        if (stopped) {
            return;
        }
        try {
            onEvent(event, data.isEmpty() ? new JsonObject() : GSON.fromJson(data, JsonObject.class));
        } catch (RuntimeException e) {
            Log.w(TAG, "bad event " + event + ": " + e);
        }
    }

    /** One event with its data object. */
    abstract void onEvent(String event, JsonObject data);

    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
