/*
 * Three POSTs with empty bodies to the registrations endpoint: request_token sends the
 * Authorization header, refresh_token and release_token send the current token in a "token"
 * header. post builds and enqueues each call on the shared OkHttp client; on OkHttp's thread the
 * Reply parses the body and returns a Runnable that mainHandler runs on the main thread. A bad
 * URL, a network error, a non-2xx status or a reply without a token all go through deliverFailure
 * to the matching failure callback, also on the main thread.
 */
package com.calvovex.videoconference.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.bean.LoginRequestToken;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Requests, refreshes and releases the SIP account's registration token at
 * {baseUrl}/api/client/v2/registrations/{account}/. Replies come back on the main thread.
 */
public class TokenManager {

    private static final String TAG = "TokenManager";

    /** The callbacks of the login screen and of TokenService. */
    public interface TokenCallback {
        void onRequestTokenSuccess(String token);

        void onRequestTokenFailed(String error);

        /** token: the one the refresh was sent with; newToken, expiryTime: the reply's. */
        void onRefreshTokenSuccess(String token, String newToken, String expiryTime);

        void onRefreshTokenFailed(String error);

        default void onReleaseTokenSuccess() {
        }

        default void onReleaseTokenFailed(String error) {
        }
    }

    /**
     * success runs on OkHttp's thread and may throw to reject a body; failure is only ever run
     * through mainHandler.
     */
    private interface Reply {
        /** Parses the reply off the main thread; the returned callback runs on it. */
        Runnable success(String body);

        void failure(String error);
    }

    /**
     * One client for all instances, so they share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private final Context context;
    private final TokenCallback callback;
    /**
     * Every callback, success or failure, is posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    public TokenManager(Context ctx, TokenCallback cb) {
        // The application context, not the caller's screen, is what post hands to ApiClient.
        this.context = ctx.getApplicationContext();
        this.callback = cb;
    }

    /** ctx may be null: the constructor's context is used. */
    public void requestToken(Context ctx, String account, String authHeader) {
        post(account, "request_token", "Authorization", authHeader, new Reply() {
            @Override
            public Runnable success(String body) {
                // parse throws when the token is missing, and post turns that into
                // onRequestTokenFailed.
                final String token = parse(body).getToken();
                return new Runnable() {
                    @Override
                    public void run() {
                        callback.onRequestTokenSuccess(token);
                    }
                };
            }

            @Override
            public void failure(String error) {
                callback.onRequestTokenFailed(error);
            }
        });
    }

    public void refreshToken(Context ctx, String account, String authHeader, final String token) {
        post(account, "refresh_token", "token", token, new Reply() {
            @Override
            public Runnable success(String body) {
                final LoginRequestToken.ResultBean result = parse(body);
                return new Runnable() {
                    @Override
                    public void run() {
                        // token is the argument the refresh was sent with, captured by the
                        // anonymous class.
                        callback.onRefreshTokenSuccess(token, result.getToken(), result.getExpires());
                    }
                };
            }

            @Override
            public void failure(String error) {
                callback.onRefreshTokenFailed(error);
            }
        });
    }

    public void releaseToken(Context ctx, String account, String token) {
        post(account, "release_token", "token", token, new Reply() {
            @Override
            public Runnable success(String body) {
                // The release reply is not parsed; any 2xx status counts as success.
                return new Runnable() {
                    @Override
                    public void run() {
                        callback.onReleaseTokenSuccess();
                    }
                };
            }

            @Override
            public void failure(String error) {
                callback.onReleaseTokenFailed(error);
            }
        });
    }

    private LoginRequestToken.ResultBean parse(String body) {
        // Gson gives null for an empty body, which the check below catches.
        LoginRequestToken reply = gson.fromJson(body, LoginRequestToken.class);
        if (reply == null || reply.getResult() == null || reply.getResult().getToken() == null) {
            // post catches this as a RuntimeException and reports "bad reply: " with this message.
            throw new IllegalStateException("no token in reply: " + body);
        }
        return reply.getResult();
    }

    private void post(String account, String action, String header, String value, final Reply reply) {
        // getInstance sets ApiClient.baseUrl from the domain preference
        ApiClient.getInstance(context);
        Request request;
        try {
            // OkHttp's header rejects a null value, hence the empty string; a URL it cannot parse
            // throws IllegalArgumentException, caught below.
            request = new Request.Builder()
                    .url(ApiClient.baseUrl + "/api/client/v2/registrations/" + account + "/" + action)
                    .header(header, value == null ? "" : value)
                    .post(RequestBody.create(null, new byte[0]))
                    .build();
        } catch (IllegalArgumentException e) {
            // Even a build failure reaches the caller later on the main thread, the same way as a
            // network failure.
            deliverFailure(reply, e.getMessage());
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(reply, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                final String body;
                // try-with-resources closes the body and frees the connection; the body is read
                // before the status check so error replies can carry it.
                try (ResponseBody rb = response.body()) {
                    body = rb == null ? "" : rb.string();
                } catch (IOException e) {
                    deliverFailure(reply, String.valueOf(e.getMessage()));
                    return;
                }
                if (!response.isSuccessful()) {
                    // A 401 reply, for example, gives "HTTP 401 " followed by its body.
                    deliverFailure(reply, "HTTP " + response.code() + " " + body);
                    return;
                }
                Runnable delivery;
                try {
                    // Parsing happens here, off the main thread; any RuntimeException, including
                    // Gson's syntax errors, becomes a failure.
                    delivery = reply.success(body);
                } catch (RuntimeException e) {
                    deliverFailure(reply, "bad reply: " + e.getMessage());
                    return;
                }
                mainHandler.post(delivery);
            }
        });
    }

    private void deliverFailure(final Reply reply, final String error) {
        // Logged on the calling thread before the failure is posted.
        Logger.error(TAG, error);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                reply.failure(error);
            }
        });
    }
}
