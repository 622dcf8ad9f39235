package com.calvovex.videoconference.api.callback;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Result of a picture upload, delivered on the main thread. Any HTTP reply is a success; the
 * caller reads the body. A failure carries the call, or null when there was no file to send.
 */
public interface UploadCallback<T> {
    void onSuccess(Response<T> response);

    void onFailure(Call<T> call);
}
