/*
 * Builds and sends the app's HTTP requests on one shared OkHttp client and turns each reply into a
 * typed result for an ApiCallback. Vendor-server calls go to baseUrl, which getInstance re-reads
 * from the "new_domain" preference on each call that has a context. Conference calls go to
 * conferenceUrl, which setServerUrl points at a node until the domain changes. Every request ends
 * in send, which enqueues it, reads the body, rejects non-2xx replies, runs a per-request parser
 * and posts onSuccess or onError to the main thread. requestToken must come before sendSdp, which
 * posts to the room requestToken stored.
 */
package com.calvovex.videoconference.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.calvovex.videoconference.api.callback.ApiCallback;
import com.calvovex.videoconference.bean.CallingResponseBean;
import com.calvovex.videoconference.bean.MeetInfo;
import com.calvovex.videoconference.bean.NewToken;
import com.calvovex.videoconference.bean.PinResult;
import com.calvovex.videoconference.bean.PwdInfo;
import com.calvovex.videoconference.bean.RemoteSdpResult;
import com.calvovex.videoconference.bean.RoomAlias;
import com.calvovex.videoconference.bean.SendMessagesBean;
import com.calvovex.videoconference.bean.SipInfoBean;
import com.calvovex.videoconference.bean.TokenResult;
import com.calvovex.videoconference.bean.UpdateInfo;
import com.calvovex.videoconference.util.PrefUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's requests to the vendor server (base URL from the "new_domain" preference) and to the
 * conference node (set by setServerUrl after a room lookup). JSON over OkHttp, off the main
 * thread; every callback runs on the main thread.
 */
public class ApiClient {
    private static final String TAG = "ApiClient";
    /**
     * Media type of every body built by json(), that is, of all conference-node posts.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static final String PRIVACY_POLICY_URL = "https://meet.example.com/privacy_policy.html";
    public static final String USER_AGREEMENT_URL = "https://meet.example.com/user_agreement.html";

    /** Default of the "new_domain" preference: a placeholder host. */
    public static String defaultDomain = "http://conference.example";
    /** Node URLs by location, index-aligned with R.array.meet_locations (placeholders). */
    public static List<String> locationCodes = Arrays.asList(
            "http://asia.conference.example", "http://europe.conference.example", "http://america.conference.example");
    /**
     * The first entry, so the default follows the order of locationCodes.
     */
    public static String defaultLocation = locationCodes.get(0);

    /** Vendor server, scheme://host[:port] without a trailing "/". */
    public static String baseUrl = defaultDomain;
    /** Conference node: the setServerUrl value, baseUrl until then. */
    public static String conferenceUrl = defaultDomain;
    /** Chat stream base: baseUrl + "/". */
    public static String chatUrl = defaultDomain + "/";
    public static boolean loggedIn;
    public static boolean isDownloading;

    /**
     * Created lazily under the class lock in getInstance; the URLs live in static fields, so every
     * caller sees the same targets.
     */
    private static ApiClient instance;
    /**
     * Node set by setServerUrl, already normalized; it is null until then or after the domain
     * changes, and conferenceUrl then falls back to baseUrl.
     */
    private static String serverUrl;

    /**
     * Connects time out after 10 s, reads and writes after 20 s; a timeout reaches onFailure,
     * where errorText tags it.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();
    /**
     * All callback delivery goes through this handler, so callers may touch views in their
     * callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    /** Room of the last requestToken; sendSdp posts its calls there. */
    private String roomId;

    private ApiClient() {
    }

    /** Also takes the base URL from the "new_domain" preference. */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient();
        }
        if (context != null) {
            String base = normalize(PrefUtils.getString(context, "new_domain", defaultDomain));
            // A blank stored value falls back to the default domain.
            if (base == null) {
                base = normalize(defaultDomain);
            }
            if (!base.equals(baseUrl)) {
                // a node chosen through another domain is dropped with it
                serverUrl = null;
            }
            baseUrl = base;
            chatUrl = base + "/";
            conferenceUrl = serverUrl != null ? serverUrl : base;
        }
        return instance;
    }

    private static String normalize(String url) {
        if (url == null || TextUtils.isEmpty(url.trim())) {
            return null;
        }
        String u = url.trim();
        if (!u.contains("://")) {
            u = "http://" + u;
        }
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /** The node that serves the calls that follow (PIN check, passcodes, the conference). */
    public void setServerUrl(String url) {
        String node = normalize(url);
        // A blank url is ignored and the previous node is kept.
        if (node != null) {
            // Locks the class because the static synchronized getInstance reads and writes the
            // same static fields under that lock.
            synchronized (ApiClient.class) {
                serverUrl = node;
                conferenceUrl = node;
            }
        }
    }

    // ---- vendor server: rooms, device, update ----

    public void getRoomAlias(String number, ApiCallback<RoomAlias> cb) {
        get(query(baseUrl + "/api/v1/room/alias", "number", number), text -> gson.fromJson(text, RoomAlias.class), cb);
    }

    public void verifyPin(String confId, String pin, ApiCallback<Boolean> cb) {
        // Posts to the node, not baseUrl. It succeeds with true for retcode 0 and false for any
        // other retcode; an unreadable body fails as "bad response".
        post(conferenceUrl + "/api/v1/room/pin/verify", form("confId", confId, "pin", pin), text -> {
            PinResult r = gson.fromJson(text, PinResult.class);
            return r == null ? null : r.getRetcode() == 0;
        }, cb);
    }

    /**
     * Reaches the node only after setServerUrl; before that conferenceUrl equals baseUrl.
     */
    public void getPwdInfo(String number, ApiCallback<PwdInfo> cb) {
        get(query(conferenceUrl + "/api/v1/room/passcodes", "number", number), text -> gson.fromJson(text, PwdInfo.class), cb);
    }

    /** code "1" answered, "0" refused. */
    public void callingResultNotice(String remoteSn, String code, ApiCallback<CallingResponseBean> cb) {
        post(baseUrl + "/api/v1/calling/result", form("remoteSn", remoteSn, "code", code),
                text -> gson.fromJson(text, CallingResponseBean.class), cb);
    }

    public void getMeetInfo(String hostPin, ApiCallback<MeetInfo> cb) {
        get(query(baseUrl + "/api/v1/room/info", "hostPin", hostPin), text -> {
            MeetInfo info = gson.fromJson(text, MeetInfo.class);
            // withData turns a non-"0" retcode or missing data into onError("retcode …").
            return info == null ? null : withData(info, info.getRetcode(), info.getData());
        }, cb);
    }

    public void getSipInfo(String account, ApiCallback<SipInfoBean> cb) {
        get(query(baseUrl + "/api/v1/device/info", "account", account), text -> {
            SipInfoBean info = gson.fromJson(text, SipInfoBean.class);
            return info == null ? null : withData(info, info.getRetcode(), info.getData());
        }, cb);
    }

    /** The latest version of the app on the server; downLoadUrl points at the APK. */
    public void getUpdateInfo(ApiCallback<UpdateInfo> cb) {
        get(baseUrl + "/api/v1/app/version", text -> {
            UpdateInfo info = gson.fromJson(text, UpdateInfo.class);
            // A non-zero retcode becomes onError with "retcode N"; a null parse still fails as
            // "bad response".
            if (info != null && info.getRetcode() != 0) {
                throw new Refused("retcode " + info.getRetcode());
            }
            return info;
        }, cb);
    }

    // ---- conference node ----

    private String conference(String roomId) {
        // roomId is placed in the path as given, with no encoding.
        return conferenceUrl + "/api/client/v2/conferences/" + roomId;
    }

    private static String reconnect(String url, boolean reconnecting) {
        // Adds the flag as the only query, so the url passed in must not carry one yet.
        return reconnecting ? url + "?reconnect=true" : url;
    }

    public void requestToken(String displayName, String roomId, String pin, ApiCallback<TokenResult> cb, boolean reconnecting) {
        // Stored before the request is sent, whatever its outcome, so a later sendSdp targets this
        // room.
        this.roomId = roomId;
        JsonObject body = new JsonObject();
        body.addProperty("display_name", displayName);
        // The PIN goes in a "pin" header and is left out when null.
        post(reconnect(conference(roomId) + "/request_token", reconnecting), json(body), text -> {
            TokenResult r = gson.fromJson(text, TokenResult.class);
            // A reply without a token is treated as unreadable, so onSuccess only ever gets a
            // non-null token.
            return r == null || r.getResult() == null || r.getResult().getToken() == null ? null : r;
        }, cb, "pin", pin);
    }

    /**
     * Sends an offer for the main call, or for a presentation call (receiveOnly: receive the
     * presentation, else send one). Delivers the server's call id and answer.
     */
    public void sendSdp(boolean presentation, boolean receiveOnly, String token, String participantId, String sdp,
                        ApiCallback<RemoteSdpResult.SDPResultBean> cb, boolean reconnecting) {
        JsonObject body = new JsonObject();
        body.addProperty("call_type", "WEBRTC");
        body.addProperty("sdp", sdp);
        if (presentation) {
            // Example: a presentation call with receiveOnly true sends present=receive; without
            // presentation the field is absent and the offer is for the main call.
            body.addProperty("present", receiveOnly ? "receive" : "send");
        }
        // Uses the room stored by requestToken, not a parameter.
        String url = conference(roomId) + "/participants/" + participantId + "/calls";
        post(reconnect(url, reconnecting), json(body), text -> {
            RemoteSdpResult r = gson.fromJson(text, RemoteSdpResult.class);
            return r == null ? null : r.getResult();
        }, cb, "token", token);
    }

    public void startMedia(String token, String participantId, String callUuid, String roomId,
                           ApiCallback<Boolean> cb, boolean reconnecting) {
        String url = conference(roomId) + "/participants/" + participantId + "/calls/" + callUuid + "/ack";
        post(reconnect(url, reconnecting), json(new JsonObject()), text -> {
            JsonObject o = gson.fromJson(text, JsonObject.class);
            // True only when "result" is a JSON primitive that reads as true. Any other reply
            // gives false, which is still delivered through onSuccess because false is non-null.
            return o != null && o.has("result") && o.get("result").isJsonPrimitive() && o.get("result").getAsBoolean();
        }, cb, "token", token);
    }

    public void refreshToken(String roomId, String token, ApiCallback<NewToken> cb) {
        post(conference(roomId) + "/refresh_token", json(new JsonObject()), text -> {
            NewToken t = gson.fromJson(text, NewToken.class);
            // A reply without a result object fails as "bad response".
            return t == null || t.getResult() == null ? null : t;
        }, cb, "token", token);
    }

    public void sendChatMessage(String token, String roomId, String message, ApiCallback<SendMessagesBean> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("type", "text/plain");
        body.addProperty("payload", message);
        post(conference(roomId) + "/message", json(body), text -> gson.fromJson(text, SendMessagesBean.class), cb, "token", token);
    }

    public void disconnectCall(String token, String participantId, String callUuid, String roomId) {
        // With no callback the outcome is only logged; the identity parser accepts any 2xx body,
        // even an empty one.
        post(conference(roomId) + "/participants/" + participantId + "/calls/" + callUuid + "/disconnect",
                json(new JsonObject()), text -> text, null, "token", token);
    }

    public void releaseToken(String token, String roomId) {
        // Fire and forget, like disconnectCall: no callback, only a log line.
        post(conference(roomId) + "/release_token", json(new JsonObject()), text -> text, null, "token", token);
    }

    /** Ends the meeting for everybody (host only). */
    public void endConference(String token, String roomId) {
        // Same path shape as release_token but ends the conference; no callback.
        post(conference(roomId) + "/disconnect", json(new JsonObject()), text -> text, null, "token", token);
    }

    // ---- transport ----

    private interface Parser<T> {
        /** null means an unreadable body. */
        T parse(String body) throws Exception;
    }

    /** A readable reply that refuses the request; its message is the error text. */
    private static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    /** The reply, when its retcode is "0" and it carries data; else it is refused with its retcode. */
    private static <T> T withData(T reply, String retcode, Object data) throws Refused {
        // Example: retcode "0" with data returns the reply; retcode "2" fails with "retcode 2";
        // retcode "0" without data fails with "retcode 0".
        if (!"0".equals(retcode) || data == null) {
            throw new Refused("retcode " + retcode);
        }
        return reply;
    }

    private static String query(String url, String name, String value) {
        // An unparsable url is returned unchanged, and send then reports it as a bad url. A null
        // value becomes an empty parameter, so "number=" is still sent.
        HttpUrl parsed = HttpUrl.parse(url);
        return parsed == null ? url : parsed.newBuilder().addQueryParameter(name, value == null ? "" : value).build().toString();
    }

    private static RequestBody json(JsonObject body) {
        return RequestBody.create(JSON, body.toString());
    }

    private static RequestBody form(String... pairs) {
        FormBody.Builder b = new FormBody.Builder();
        // Reads name, value pairs; an odd trailing name is dropped and a null value is sent as
        // empty.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            b.add(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return b.build();
    }

    private <T> void get(String url, Parser<T> parser, ApiCallback<T> cb, String... headers) {
        // A null body leaves the builder at its default GET.
        send(url, null, parser, cb, headers);
    }

    private <T> void post(String url, RequestBody body, Parser<T> parser, ApiCallback<T> cb, String... headers) {
        send(url, body, parser, cb, headers);
    }

    /** headers: name, value pairs; a null value is left out. A null cb only logs the outcome. */
    private <T> void send(final String url, RequestBody body, final Parser<T> parser, final ApiCallback<T> cb, String... headers) {
        Request.Builder builder = new Request.Builder();
        try {
            // builder.url throws for a string OkHttp cannot parse as an http or https URL; that is
            // reported through fail without any network call.
            builder.url(url);
        } catch (IllegalArgumentException e) {
            fail(url, cb, "bad url: " + url);
            return;
        }
        // Skips a pair whose value is null, so a missing token or PIN sends no header rather than
        // an empty one.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            if (headers[i + 1] != null) {
                builder.header(headers[i], headers[i + 1]);
            }
        }
        if (body != null) {
            builder.post(body);
        }
        // The callback runs on OkHttp's dispatcher thread, which is why results are posted through
        // mainHandler.
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(url, cb, errorText(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                // The body is read in full and closed before the status check, so the error text
                // can include it.
                try (ResponseBody rb = response.body()) {
                    text = rb == null ? "" : rb.string();
                } catch (IOException e) {
                    fail(url, cb, errorText(e));
                    return;
                }
                if (!response.isSuccessful()) {
                    // Example: a 403 reply gives "HTTP 403 Forbidden: <body text>".
                    fail(url, cb, "HTTP " + response.code() + " " + response.message() + ": " + text);
                    return;
                }
                T value;
                // Refused keeps its own message; any other parser exception, such as malformed
                // JSON, leaves value null and ends as "bad response".
                try {
                    value = parser.parse(text);
                } catch (Refused e) {
                    fail(url, cb, e.getMessage());
                    return;
                } catch (Exception e) {
                    value = null;
                }
                if (value == null) {
                    fail(url, cb, "bad response");
                    return;
                }
                Log.i(TAG, url + " ok");
                // A null callback means the log line above is the only record of success.
                if (cb != null) {
                    final T result = value;
                    mainHandler.post(() -> cb.onSuccess(result));
                }
            }
        });
    }

    private static String errorText(IOException e) {
        String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        // Example: a SocketTimeoutException with "Read timed out" becomes "timeout: Read timed
        // out"; one whose message already contains "timeout" is left as it is.
        return e instanceof SocketTimeoutException && !msg.contains("timeout") ? "timeout: " + msg : msg;
    }

    private <T> void fail(String url, final ApiCallback<T> cb, final String message) {
        // Every failure is logged, even when there is no callback to post to.
        Log.e(TAG, url + " failed: " + message);
        if (cb != null) {
            mainHandler.post(() -> cb.onError(message));
        }
    }
}
