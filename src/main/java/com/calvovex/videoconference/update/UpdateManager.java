/*
 * Checks the server for a build with a higher version code and downloads its APK on a background
 * thread. checkForUpdate must first find a newer version, because the UpdateInfo it stores is what
 * startDownload reads; without it, startDownload reports failure at once. The download thread
 * writes the file, posts progress to the download view's bar, and posts the finished path to the
 * listener. apkPath is assigned only on the main thread, and the install button re-sends it.
 * checkUpdate and downloadUpdate only forward to checkForUpdate and startDownload.
 */
package com.calvovex.videoconference.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.calvovex.videoconference.BuildConfig;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.api.callback.ApiCallback;
import com.calvovex.videoconference.bean.UpdateInfo;
import com.calvovex.videoconference.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asks the server for the latest version, and downloads its APK into the folder the app's
 * FileProvider serves (files/update). Every listener call comes on the main thread.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";

    public interface UpdateListener {
        void onApkPathReady(String apkPath);

        void onUpdateAvailable();

        void onNoUpdate();

        View getDownloadView();

        void onDownloadFailed();

        default void onDownloadStart() {
        }

        default void hideDownloadView() {
        }

        default void showDownloadLoading() {
        }

        default void hideDownloadLoading() {
        }

        default void onUpdateCheckFailed() {
        }

        default void onCheckFinished() {
        }

        default void onDownloadComplete() {
        }
    }

    private final Context context;
    private final UpdateListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only when the server reports a newer version. A later check that finds nothing new does
     * not clear it.
     */
    private UpdateInfo updateInfo;
    /**
     * Null until a download completes, so the install button does nothing before then.
     */
    private String apkPath;

    public UpdateManager(Context context, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void checkForUpdate() {
        ApiClient.getInstance(context).getUpdateInfo(new ApiCallback<UpdateInfo>() {
            @Override
            public void onSuccess(UpdateInfo info) {
                // Example: server 42 against build 41 means an update is available; 41, 40 or a
                // null info means onNoUpdate.
                if (info != null && info.getVersionCode() > BuildConfig.VERSION_CODE) {
                    updateInfo = info;
                    listener.onUpdateAvailable();
                } else {
                    listener.onNoUpdate();
                }
            }

            @Override
            public void onError(String message) {
                Logger.error(TAG, "update check failed: " + message);
                listener.onUpdateCheckFailed();
                listener.onCheckFinished();
            }
        });
    }

    public void checkUpdate() {
        checkForUpdate();
    }

    public void startDownload() {
        if (updateInfo == null) {
            listener.onDownloadFailed();
            return;
        }
        final String url = updateInfo.getDownLoadUrl();
        // Example: version 42 gives files/update/update_42.apk. FileOutputStream truncates, so
        // downloading the same version again overwrites the old file.
        final File apk = new File(new File(context.getFilesDir(), "update"), "update_" + updateInfo.getVersionCode() + ".apk");
        final View downloadView = listener.getDownloadView();
        // Both views are optional. Without a download view or progress bar, the download still
        // runs and simply shows no progress.
        final ProgressBar progressBar = downloadView == null ? null : (ProgressBar) downloadView.findViewById(R.id.update_progress);
        View installButton = downloadView == null ? null : downloadView.findViewById(R.id.btn_install);
        if (installButton != null) {
            // The listener is attached before the download starts; until apkPath is set, clicks
            // are ignored.
            installButton.setOnClickListener(v -> {
                if (apkPath != null) {
                    listener.onApkPathReady(apkPath);
                }
            });
        }
        listener.onDownloadStart();
        // The network read runs off the main thread. On any exception the partial file is deleted,
        // so a half-written APK is never reported as ready.
        new Thread(() -> {
            try {
                download(url, apk, progressBar);
                // On success the calls run in this order: onDownloadComplete, hideDownloadView,
                // then onApkPathReady with the path.
                mainHandler.post(() -> {
                    apkPath = apk.getAbsolutePath();
                    listener.onDownloadComplete();
                    listener.hideDownloadView();
                    listener.onApkPathReady(apkPath);
                });
            } catch (Exception e) {
                Logger.error(TAG, "download failed: " + e);
                apk.delete();
                mainHandler.post(listener::onDownloadFailed);
            }
        }, "apk-download").start();
    }

    public void downloadUpdate() {
        startDownload();
    }

    private void download(String url, File apk, final ProgressBar progressBar) throws Exception {
        // Creates files/update on first use.
        apk.getParentFile().mkdirs();
        // A fresh client with OkHttp's default timeouts is built for each download, separate from
        // the ApiClient.
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful() || body == null) {
                throw new Exception("HTTP " + response.code());
            }
            // OkHttp returns -1 when the length is unknown, and then no progress is posted.
            long total = body.contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(apk)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (progressBar != null && total > 0) {
                        // Multiplying before dividing keeps precision in long arithmetic. Example:
                        // done 4,096,000 of total 8,192,000 gives 409,600,000 / 8,192,000 = 50.
                        final int percent = (int) (done * 100 / total);
                        // One post per chunk of up to 8192 bytes. percent is captured as a final
                        // copy because done keeps changing.
                        mainHandler.post(() -> progressBar.setProgress(percent));
                    }
                }
            }
        } finally {
            // Runs even when the status check throws, so the response is always released.
            response.close();
        }
    }
}
