/*
 * Sends feedback text and pictures to the vendor server through a Retrofit service built over a
 * plain OkHttp client. getInstance first lets ApiClient re-read the domain preference, then
 * rebuilds the service only when ApiClient.baseUrl has changed. Calling getInstance before each
 * use therefore keeps the target current. sendFeedback turns the reply into a FeedBackBean or a
 * failure message; uploadPicture passes the raw response through.
 */
package com.calvovex.videoconference.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvovex.videoconference.api.callback.FeedbackCallback;
import com.calvovex.videoconference.api.callback.UploadCallback;
import com.calvovex.videoconference.bean.FeedBackBean;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Feedback requests (text and pictures) against ApiClient's base URL. Callbacks arrive on the
 * main thread.
 */
public class RequestManager {
    private static RequestManager instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The baseUrl plus "/" that service was built with; Retrofit needs the trailing "/" to resolve
     * relative paths such as api/v1/feedback.
     */
    private String base;
    private FeedbackService service;

    interface FeedbackService {
        @FormUrlEncoded
        @POST("api/v1/feedback")
        Call<ResponseBody> sendFeedback(@Field("type") String type, @Field("content") String content,
                                        @Field("images") List<String> images);

        @Multipart
        @POST("api/v1/feedback/upload")
        Call<ResponseBody> uploadPicture(@Part MultipartBody.Part file);
    }

    private RequestManager() {
    }

    public static synchronized RequestManager getInstance(Context ctx) {
        // Called for its effect of refreshing ApiClient.baseUrl from the preference before it is
        // read below.
        ApiClient.getInstance(ctx);
        if (instance == null) {
            instance = new RequestManager();
        }
        String url = ApiClient.baseUrl + "/";
        // The service is rebuilt only when the URL differs, so repeated getInstance calls reuse
        // it.
        if (!url.equals(instance.base)) {
            instance.service = new Retrofit.Builder().baseUrl(url).client(instance.client).build()
                    .create(FeedbackService.class);
            instance.base = url;
        }
        return instance;
    }

    public void sendFeedback(String type, String content, List<String> imageUrls, final FeedbackCallback<FeedBackBean> cb) {
        service.sendFeedback(type, content, imageUrls).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                FeedBackBean bean = null;
                try {
                    // A non-2xx reply or an empty body leaves bean null; a parse error is printed
                    // and also leaves it null.
                    if (response.isSuccessful() && response.body() != null) {
                        bean = gson.fromJson(response.body().string(), FeedBackBean.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Example: a 500 with no readable body reports "500"; a 200 whose retcode is "3"
                // reports that reply's msg, or "200" if msg is null.
                if (bean != null && "0".equals(bean.getRetcode())) {
                    cb.onSuccess(bean);
                } else {
                    cb.onFailure(bean != null && bean.getMsg() != null ? bean.getMsg() : String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                cb.onFailure(t.getMessage());
            }
        });
    }

    public void uploadPicture(File file, final UploadCallback<ResponseBody> cb) {
        if (file == null) {
            // Posted through the handler, so even this early failure reaches the caller on the
            // main thread, with a null call.
            mainHandler.post(() -> cb.onFailure(null));
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), file);
        // Sent as the multipart field "file" under the file's own name, typed image/jpeg.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
        service.uploadPicture(part).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any HTTP status, errors included, counts as success here; the caller checks the
                // response.
                cb.onSuccess(response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                cb.onFailure(call);
            }
        });
    }
}
