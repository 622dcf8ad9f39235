package com.calvovex.videoconference.api.callback;

/**
 * Result of a feedback submission, delivered on the main thread.
 */
public interface FeedbackCallback<T> {
    void onSuccess(T result);

    void onFailure(String msg);
}
