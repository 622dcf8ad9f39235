/*
 * Keeps app-wide state for a conference app and drives a floating volume overlay. onCreate
 * publishes the singleton, installs a crash handler, creates and stores a device id once,
 * registers a receiver for storage mount changes and loads the saved music volume. A volume key
 * press can come from other code through adjustVolume or from the overlay's own key listener
 * through onKey. Either way it steps the shared currentVolume, writes it back to preferences and
 * redraws the overlay. A delayed runnable on the handler removes the overlay after 3 seconds with
 * no presses.
 */
package com.calvovex.videoconference;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.mobile.widget.RoundProgressBar;
import com.calvovex.videoconference.util.PrefUtils;
import com.calvovex.videoconference.receiver.USBReceiver;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MeetApplication extends Application implements View.OnKeyListener {
    private final String tag = getClass().getSimpleName();
    @SuppressLint("StaticFieldLeak")
    private static MeetApplication instance;
    public static boolean isInCall;
    public static boolean isRecording;
    public static boolean isForeground;
    public static int logoutState;
    private String guid;
    private USBReceiver usbReceiver;
    /**
     * Holds at most one entry, since setRecentPath clears the list before adding.
     */
    private List<String> recentPaths = new ArrayList<>();
    private AudioManager audioManager;
    private WindowManager windowManager;
    /**
     * The app's own record of the music stream level on a 0..15 scale. Muting sets the stream to 0
     * but leaves this value alone, so unmuting restores it.
     */
    private int currentVolume;
    private RoundProgressBar volumeView;
    private Handler handler = new Handler();
    /**
     * False only while muted by the mute key; any up or down press sets it back to true.
     */
    private boolean isVolumeAudible = true;
    /**
     * Removes the overlay only when it is attached, since WindowManager.removeView throws for a
     * view that is not attached.
     */
    private Runnable hideVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            if (volumeView != null && volumeView.isAttachedToWindow())
                windowManager.removeView(volumeView);
        }
    };

    public static MeetApplication getInstance() {
        return instance;
    }

    //解决android9及以上系统，反射隐藏api时出现的弹窗
    private void disableHiddenApiWarning() {
        // The hidden field below is touched only from Android 9 on; older releases return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return;
        try {
            // Looks up the process's ActivityThread object and sets its private flag that records
            // the hidden-API warning as already shown. Any failure in the lookup is only printed,
            // and startup goes on.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            Object currentActivityThread = currentActivityThreadMethod.invoke(null);

            Field mHiddenApiWarningShownField = activityThreadClass.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShownField.setAccessible(true);
            mHiddenApiWarningShownField.setBoolean(currentActivityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hasMediaFiles(String path) {
        File file = new File(path);
        // True only for an existing directory with at least one entry; exists and isDirectory are
        // checked first, so listFiles runs only on a directory.
        return file.exists() && file.isDirectory() && file.listFiles().length > 0;
    }

    /**
     * Steps the music stream within 0..15 by one per call, or toggles mute, then stores the level
     * and shows the overlay for 3 seconds. currentVolume is the only level source here; onCreate
     * loads it from the stored level, or from the stream on the first start.
     */
    public void adjustVolume(int keyCode) {
        // Cancels any pending hide first, so each press restarts the 3-second timer.
        handler.removeCallbacks(hideVolumeRunnable);
        // The overlay view is inflated once and reused. Its key listener sends volume keys that
        // reach the overlay back into onKey.
        if (volumeView == null) {
            volumeView = (RoundProgressBar) LayoutInflater.from(this).inflate(R.layout.volume, null);
            volumeView.setOnKeyListener(this::onKey);
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for overlay windows, so
        // TYPE_PHONE is used only below that.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so the overlay does not take key focus from the window beneath it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.RGBA_8888;
        params.width = getResources().getDimensionPixelSize(R.dimen.volume_view_radius);
        params.height = getResources().getDimensionPixelSize(R.dimen.volume_view_radius);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // At the top of the range the level is written again unchanged rather than raised.
            if (currentVolume >= 15) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            } else {
                Log.d(tag, " setStreamVolume up start");
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ++currentVolume, 0);
                Log.d(tag, " setStreamVolume up end");
            }
            isVolumeAudible = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (currentVolume <= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            } else {
                Log.d(tag, " setStreamVolume down start");
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, --currentVolume, 0);
                Log.d(tag, " setStreamVolume down end");
            }
            isVolumeAudible = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Mute is a toggle. When muted, the kept level is written back; otherwise the stream
            // goes to 0 while currentVolume keeps its value.
            if (!isVolumeAudible) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                isVolumeAudible = true;
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                isVolumeAudible = false;
            }
        }
        // The stored value is currentVolume, not 0, so a muted level still comes back on the next
        // start.
        PrefUtils.putInt(this, "audio_volume", currentVolume);
        // Integer scaling to a percent, e.g. 7 gives 700 / 15 = 46, and 15 gives 100.
        int percentVolume = (currentVolume * 100) / 15;
        if (percentVolume == 0 || !isVolumeAudible) {
            volumeView.setBackgroundResource(R.drawable.ic_adjust_volume_mute);
            volumeView.setProgress(0);
        } else {
            volumeView.setBackgroundResource(R.drawable.ic_adjust_volume_bg);
            volumeView.setProgress(percentVolume);
        }
        // addView is used the first time or after the hide runnable removed the view; while shown,
        // the layout is updated in place.
        if (volumeView.isShown()) {
            windowManager.updateViewLayout(volumeView, params);
        } else {
            windowManager.addView(volumeView, params);
        }
        Log.e(tag, "currentVolume = " + currentVolume + " , getStreamVolume = " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        handler.postDelayed(hideVolumeRunnable, 3000);
    }

    public void setRecentPath(String path) {
        // When it does not return early, the list is cleared first, so it ends up holding just
        // this path.
        if (TextUtils.isEmpty(path) && hasMediaFiles(path))
            return;
        recentPaths.clear();
        recentPaths.add(0, path);
    }

    public void removeRecentPath(String path) {
        if (recentPaths.contains(path)) {
            recentPaths.remove(path);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        disableHiddenApiWarning();
        instance = this;
        // Installed before the setup below, so failures later in onCreate reach it too.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        guid = PrefUtils.getString(this, "guid");
        // The id is made once from a random UUID and stored, so later starts reuse the same value.
        if (TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString();
            PrefUtils.putString(this, "guid", guid);
        }
        usbReceiver = new USBReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // The media broadcasts carry file: URIs, and a filter with no data scheme would not match
        // them.
        intentFilter.addDataScheme("file");
        registerReceiver(usbReceiver, intentFilter);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The stored level is read back; on the first start the stream's own level is used.
        currentVolume = PrefUtils.getInt(this, "audio_volume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down events act, so one press steps the volume once. Returning true consumes
        // the three volume keys; every other key or action returns false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                adjustVolume(keyCode);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                adjustVolume(keyCode);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                adjustVolume(KeyEvent.KEYCODE_VOLUME_MUTE);
                return true;
            }
        }
        return false;
    }
}
