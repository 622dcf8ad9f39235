/*
 * Keeps one long-lived server-sent-event request open to the given URL and turns what arrives into
 * main-thread actions. connect enqueues the request, and its callback does one of three things: it
 * reports a 401/403 as onNotLoggedIn, or it hands the body to EventStream.readEvents with dispatch
 * as the handler, or it sends any other outcome through dropped. dropped reports onNoNetwork and
 * schedules connect again. Every listener call and every screen start is posted through onMain,
 * which skips it once disconnect has set the shared disconnected flag. The flag and the current
 * call are volatile because OkHttp's threads and the main thread both use them.
 */
package com.calvovex.videoconference.sip;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.calvovex.videoconference.MeetApplication;
import com.calvovex.videoconference.activity.DialogActivity;
import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.api.callback.ApiCallback;
import com.calvovex.videoconference.bean.AttendeeBean;
import com.calvovex.videoconference.bean.CallingResponseBean;
import com.calvovex.videoconference.bean.Presenter;
import com.calvovex.videoconference.events.EventStream;
import com.calvovex.videoconference.util.Logger;
import com.calvovex.videoconference.util.PrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Listens to the SIP account's registration event stream (server-sent events). An "incoming"
 * event opens the incoming-call screen (or, in answer mode 3, is refused), "incoming_cancelled"
 * tells it to close. 401/403 report onNotLoggedIn; a failed or dropped stream reports onNoNetwork
 * and reconnects after 5 s.
 */
public class SipClient {

    private static final String TAG = "SipClient";
    private static final long RECONNECT_DELAY_MS = 5000;

    public interface Listener {
        void onNotLoggedIn(String msg);

        void onNoNetwork();

        default void onTokenReceived(String account, String token) {
        }

        default void onAttendeeChanged(AttendeeBean attendee) {
        }

        default void onPresenterChanged(Presenter presenter) {
        }

        default void onTokenRejected(String account, String token) {
        }

        default void onTokenStatus(String account, String token, String newToken, String expiryTime, String statusMessage) {
        }

        default void onTokenReleased() {
        }
    }

    /**
     * One client is shared by all instances. A read timeout of 0 means no read timeout in OkHttp,
     * so an event stream that stays quiet for a long time is not cut off by the client.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();
    private final String url;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by disconnect and never cleared, so a disconnected instance stays inert; connect
     * returns at once from then on.
     */
    private volatile boolean disconnected;
    /**
     * The request most recently enqueued by connect, kept so that disconnect can cancel it. Each
     * reconnect replaces it.
     */
    private volatile Call call;

    /**
     * Posted by dropped after RECONNECT_DELAY_MS and run on the main thread, where connect only
     * enqueues and does not block.
     */
    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    public SipClient(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void connect() {
        if (disconnected) {
            return;
        }
        Request request;
        // OkHttp's Request.Builder.url throws IllegalArgumentException for a malformed URL. That
        // is handled like a lost stream, so it is reported and retried every 5 s.
        try {
            request = new Request.Builder().url(url).header("Accept", "text/event-stream").build();
        } catch (IllegalArgumentException e) {
            dropped("bad url: " + url);
            return;
        }
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                dropped(e.getMessage());
            }

            @Override
            public void onResponse(Call c, Response response) {
                // try-with-resources closes the body on every path, including the early returns
                // below.
                try (ResponseBody body = response.body()) {
                    // Auth failures schedule no reconnect, so the client stays idle until connect
                    // is called again.
                    if (response.code() == 401 || response.code() == 403) {
                        final String msg = "HTTP " + response.code() + " " + response.message();
                        onMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onNotLoggedIn(msg);
                            }
                        });
                        return;
                    }
                    // Any other non-2xx status, such as 500, counts as a drop and is retried.
                    if (!response.isSuccessful() || body == null) {
                        dropped("HTTP " + response.code());
                        return;
                    }
                    // The stream is treated as ended only after readEvents returns; a normal
                    // return still counts as a drop and leads to a reconnect.
                    EventStream.readEvents(body.source(), SipClient.this::dispatch);
                    dropped("stream ended");
                } catch (IOException e) {
                    dropped(e.getMessage());
                }
            }
        });
    }

    /** Stops reconnecting and closes the stream; no callback follows. */
    public void disconnect() {
        // The flag is set before the queue is cleared and the call cancelled, so a failure
        // callback triggered by cancel() sees it and schedules nothing.
        disconnected = true;
        // Removes any pending reconnect and any queued listener posts that have not run yet.
        mainHandler.removeCallbacksAndMessages(null);
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }

    /**
     * Runs on the OkHttp reading thread. JSON is parsed here and only the UI work is posted.
     * optString gives "" for a missing key, so only data that cannot be parsed is rejected. Event
     * names other than the two below are only logged.
     */
    private void dispatch(String event, String data) {
        Logger.info(TAG, "event " + event);
        if ("incoming".equals(event)) {
            final String name;
            final String number;
            try {
                JSONObject json = new JSONObject(data);
                name = json.optString("remote_display_name");
                number = json.optString("conference_alias");
            } catch (JSONException e) {
                Logger.error(TAG, "bad incoming event: " + data);
                return;
            }
            onMain(new Runnable() {
                @Override
                public void run() {
                    MeetApplication app = MeetApplication.getInstance();
                    // Answer mode 3 refuses at once: the server is told "0" and nothing rings.
                    if (PrefUtils.getInt(app, "answer_mode", 1) == 3) {
                        refuse(app, number);
                        return;
                    }
                    // The conference alias travels in the "password" extra. FLAG_ACTIVITY_NEW_TASK
                    // is needed because the activity is started from the application context
                    // rather than from an Activity.
                    Intent intent = new Intent(app, DialogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("name", name);
                    intent.putExtra("password", number);
                    app.startActivity(intent);
                }
            });
        } else if ("incoming_cancelled".equals(event)) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // Sent as an app-wide broadcast with this action; nothing here addresses
                    // DialogActivity directly.
                    MeetApplication.getInstance().sendBroadcast(new Intent("android.intent.action.oncallingcancel"));
                }
            });
        }
    }

    /**
     * Sends result "0" for the alias. The outcome is only logged and is not retried.
     */
    private void refuse(MeetApplication app, String number) {
        ApiClient.getInstance(app).callingResultNotice(number, "0", new ApiCallback<CallingResponseBean>() {
            @Override
            public void onSuccess(CallingResponseBean info) {
                Logger.info(TAG, "incoming call refused by answer mode");
            }

            @Override
            public void onError(String err) {
                Logger.error(TAG, "refusing the incoming call: " + err);
            }
        });
    }

    /**
     * Called from OkHttp threads. Each call reports onNoNetwork once and posts one reconnect.
     * Example: with the server down, onFailure leads here, connect runs 5 s later, fails again,
     * and the cycle repeats every 5 s.
     */
    private void dropped(String reason) {
        if (disconnected) {
            return;
        }
        Logger.error(TAG, "registration stream lost: " + reason);
        onMain(new Runnable() {
            @Override
            public void run() {
                listener.onNoNetwork();
            }
        });
        mainHandler.postDelayed(reconnect, RECONNECT_DELAY_MS);
    }

    /**
     * The flag is checked when the post runs, not when it is queued, so work queued just before
     * disconnect is dropped as well.
     */
    private void onMain(final Runnable r) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disconnected) {
                    r.run();
                }
            }
        });
    }
}
