package com.calvovex.videoconference.api.callback;

/**
 * Result of one ApiClient request, delivered on the main thread.
 */
public interface ApiCallback<T> {
    void onSuccess(T result);

    /**
     * The text carries the HTTP status for a non-2xx reply ("HTTP 403 Forbidden: body"), the
     * exception message for a failed transport, "bad response" for an unreadable body.
     */
    void onError(String message);
}
