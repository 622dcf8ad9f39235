/*
 * Stand-in of the conference node and the vendor server (stubs/server): one open
 * server-sent-events response.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Frames queued by the server state are written by the exchange's own thread; ": ping" every
 * 15 s. Ends on close(), on the server's stop, or when the client has gone.
 */
final class EventStream {
    private static final String END = new String("end");

    /** The token the stream was opened with (null for the chat stream). */
    final String token;
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

    EventStream(String token) {
        this.token = token;
    }

    void send(String event, String json) {
        frames.add("event: " + event + "\ndata: " + json + "\n\n");
    }

    /** Ends the stream after the frames already queued. */
    void close() {
        frames.add(END);
    }

    void pump(HttpExchange ex, Runnable onEnd) {
        try {
            ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            String frame = ": open\n\n";
            while (frame != END) {
                out.write((frame == null ? ": ping\n\n" : frame).getBytes(StandardCharsets.UTF_8));
                out.flush();
                frame = frames.poll(15, TimeUnit.SECONDS);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the server stops
        } finally {
            onEnd.run();
            ex.close();
        }
    }
}
