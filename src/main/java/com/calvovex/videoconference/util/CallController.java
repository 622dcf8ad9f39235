/*
 * Runs the join chain asynchronously. startCall checks the device name and asks getRoomAlias. That
 * result sets the server URL and then either goes straight to checkPinAndJoin or opens askPin,
 * whose verified PIN also leads to checkPinAndJoin. checkPinAndJoin fetches the passcodes and
 * calls startCallActivity. Failures in the room lookup and passcode steps go through end, which
 * hides loading, shows a toast and reports onCallHangUp. startCallActivity turns the default
 * shared preferences into CallActivity extras and calls watchCall before starting it, so the new
 * CallActivity's destruction is reported as onCallFinish.
 */
package com.calvovex.videoconference.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.calvovex.videoconference.CallActivity;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.api.callback.ApiCallback;
import com.calvovex.videoconference.bean.PwdInfo;
import com.calvovex.videoconference.bean.RoomAlias;
import com.calvovex.videoconference.dao.AppDatabase;
import com.calvovex.videoconference.executor.ThreadPool;
import com.calvovex.videoconference.view.PinDialog;
import com.mobile.widget.TipToast;

/**
 * Joins a meeting by number for screens other than the main one (history redial, answering an
 * incoming call), by the main screen's chain: device-name check, room lookup, server URL, PIN
 * when the room asks for one, passcodes, then CallActivity with the extras the main screen sends.
 * Loading is shown and hidden through the listener; an attempt that ends without a call is
 * reported as onCallHangUp, the end of the call it started as onCallFinish.
 */
public class CallController {

    private static final String TAG = "CallController";
    /**
     * Request code for startActivityForResult; any result goes to the host's onActivityResult, not
     * to this class.
     */
    private static final int CALL_REQUEST = 100;

    public interface CallListener {
        default void onCallHangUp() {
        }

        default void onCallFinish() {
        }

        default void onShowLoading() {
        }

        default void onHideLoading() {
        }
    }

    private final Activity host;
    private final CallListener listener;
    /**
     * The dialog from the latest askPin. The verify callback reads this field to dismiss it.
     */
    private PinDialog pinDialog;

    /** The call settings are read from the preferences, as at the main screen's call, not from hostIntent. */
    public CallController(Activity host, Intent hostIntent, CallListener listener) {
        this.host = host;
        this.listener = listener;
    }

    /**
     * callType "0" redials from the history, "1" answers an incoming call, whose call record
     * (callId) is then marked answered ("1").
     */
    public void startCall(final Activity host, final String number, String callType, final String callId) {
        Logger.info(TAG, "startCall type " + callType + " id " + callId);
        // An answered call's record is marked "1" on the ThreadPool, off the main thread, without
        // waiting for the result. This happens before the other checks, so the record counts as
        // answered even if joining then fails.
        if ("1".equals(callType)) {
            final Context context = host.getApplicationContext();
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    AppDatabase.getInstance(context).callRecordDao().updateStatus(callId, "1");
                }
            });
        }
        // Without a device name no request is made. Loading was never shown, so only the toast and
        // onCallHangUp follow.
        if (TextUtils.isEmpty(PrefUtils.getString(host, "device_name", ""))) {
            TipToast.make(host).show(R.string.setting_device_name);
            listener.onCallHangUp();
            return;
        }
        listener.onShowLoading();
        final ApiClient apiClient = ApiClient.getInstance(host.getApplicationContext());
        apiClient.getRoomAlias(number, new ApiCallback<RoomAlias>() {
            @Override
            public void onSuccess(final RoomAlias response) {
                // A retcode of "-1" ends with the meet_pwd_error toast before any server URL is
                // set.
                if ("-1".equals(response.getRetcode())) {
                    end(R.string.meet_pwd_error);
                    return;
                }
                String currentLocation = PrefUtils.getString(host, "current_location", "");
                // The server is chosen here. If the room is not mixed cloud and a current_location
                // is saved, the saved location is used; otherwise the room's cnode URL is used.
                // Example: isMixedCloud 0 with a saved location uses the saved one; isMixedCloud 1
                // uses the cnode URL even when a location is saved. The URL is set before the PIN
                // and passcode requests that follow.
                if (response.getIsMixedCloud() != 1 && !TextUtils.isEmpty(currentLocation)) {
                    apiClient.setServerUrl(currentLocation);
                } else {
                    apiClient.setServerUrl(response.getCnodeUrl());
                }
                // pinFlag "0" keeps loading shown through getPwdInfo. "1" hides loading while the
                // dialog is up. Any other value, including null, fails the join.
                if ("0".equals(response.getPinFlag())) {
                    checkPinAndJoin(number, response.getVmr(), null);
                } else if ("1".equals(response.getPinFlag())) {
                    listener.onHideLoading();
                    askPin(number, response);
                } else {
                    end(R.string.join_meet_failed);
                }
            }

            @Override
            public void onError(String errorMessage) {
                Logger.error(TAG, "getRoomAlias: " + errorMessage);
                // Errors are sorted in order. No network gives network_disable; a message
                // containing "timeout" gives join_meet_failed; anything else gives the
                // domain-error toast.
                if (!NetworkUtils2.isNetworkConnected(host)) {
                    end(R.string.network_disable);
                } else if (errorMessage != null && errorMessage.contains("timeout")) {
                    end(R.string.join_meet_failed);
                } else {
                    end(R.string.join_meet_failed_domian_error);
                }
            }
        });
    }

    /**
     * The dialog stays open after a wrong PIN or a verify error, so the user can try again. An
     * empty PIN, or input while offline, makes no request. Only a verified PIN dismisses it and
     * continues to checkPinAndJoin.
     */
    private void askPin(final String number, final RoomAlias room) {
        pinDialog = new PinDialog(host, host.getString(R.string.input_pin), host.getString(R.string.ok), new PinDialog.PinInputListener() {
            @Override
            public void onPinInput(final String pin) {
                if (TextUtils.isEmpty(pin)) {
                    return;
                }
                if (!NetworkUtils2.isNetworkConnected(host)) {
                    TipToast.make(host).show(R.string.network_disable);
                    return;
                }
                listener.onShowLoading();
                ApiClient.getInstance(host.getApplicationContext()).verifyPin(room.getConfId(), pin, new ApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean verified) {
                        if (verified) {
                            pinDialog.dismiss();
                            // The verified PIN is forwarded so that it reaches CallActivity as
                            // pin_code.
                            checkPinAndJoin(number, room.getVmr(), pin);
                        } else {
                            listener.onHideLoading();
                            TipToast.make(host).show(R.string.pin_error);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        listener.onHideLoading();
                        TipToast.make(host).show(R.string.join_meet_failed);
                    }
                });
            }
        });
        // Android's dismiss() does not call the cancel listener. So the dismiss after a verified
        // PIN causes no hang-up; only a user cancel does, and it shows no toast.
        pinDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCallHangUp();
            }
        });
        pinDialog.show();
    }

    /**
     * pin is null when the room needs none. The join goes ahead only with a non-null response and
     * retcode 0. ifNeedPin is true exactly when withoutGuestPin is 0; for example, withoutGuestPin
     * 1 gives false.
     */
    private void checkPinAndJoin(final String number, final String vmr, final String pin) {
        ApiClient.getInstance(host.getApplicationContext()).getPwdInfo(number, new ApiCallback<PwdInfo>() {
            @Override
            public void onSuccess(PwdInfo response) {
                if (response != null && response.getRetcode() == 0) {
                    listener.onHideLoading();
                    startCallActivity(vmr, number, response.getHostPasscode(), response.getGuestPasscode(), pin,
                            response.getWithoutGuestPin() == 0);
                } else {
                    end(R.string.join_meet_failed);
                }
            }

            @Override
            public void onError(String errorMessage) {
                end(R.string.join_meet_failed);
            }
        });
    }

    /**
     * Loading is hidden before the toast and onCallHangUp, so the listener never sees a hang-up
     * while loading is still shown.
     */
    private void end(int toastRes) {
        listener.onHideLoading();
        TipToast.make(host).show(toastRes);
        listener.onCallHangUp();
    }

    /**
     * Callers pass the vmr as roomId and the dialed number as pwd, which is stored under the
     * ROOMPIN extra. Resolution "1280 x 720" splits on spaces and x into ["1280","720"]. A value
     * that does not split into two parts leaves 0 x 0, and one with non-numeric parts is reset to
     * 0 x 0.
     */
    private void startCallActivity(String roomId, String pwd, String hostPin, String guestPin, String pinNumber, boolean ifNeedPin) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
        int videoWidth = 0;
        int videoHeight = 0;
        String[] dimensions = prefs.getString(host.getString(R.string.pref_resolution_key),
                host.getString(R.string.pref_resolution_default)).split("[ x]+");
        if (dimensions.length == 2) {
            try {
                videoWidth = Integer.parseInt(dimensions[0]);
                videoHeight = Integer.parseInt(dimensions[1]);
            } catch (NumberFormatException e) {
                videoWidth = 0;
                videoHeight = 0;
            }
        }
        int cameraFps = 0;
        // Only the first part is used. Example: "30 fps" splits into ["30","fps"] and gives 30. A
        // one-part value leaves 0, and a non-numeric first part is logged and leaves 0.
        String[] fpsValues = prefs.getString(host.getString(R.string.pref_fps_key), host.getString(R.string.pref_fps_default)).split("[ x]+");
        if (fpsValues.length == 2) {
            try {
                cameraFps = Integer.parseInt(fpsValues[0]);
            } catch (NumberFormatException e) {
                Logger.error(TAG, "Wrong camera fps setting");
            }
        }
        // Each bitrate is 0 unless its type preference differs from its default; see bitrate.
        int videoStartBitrate = bitrate(prefs, R.string.pref_maxvideobitrate_key, R.string.pref_maxvideobitrate_default,
                R.string.pref_maxvideobitratevalue_key, R.string.pref_maxvideobitratevalue_default);
        int audioStartBitrate = bitrate(prefs, R.string.pref_startaudiobitrate_key, R.string.pref_startaudiobitrate_default,
                R.string.pref_startaudiobitratevalue_key, R.string.pref_startaudiobitratevalue_default);
        boolean dataChannelEnabled = bool(prefs, R.string.pref_enable_datachannel_key, R.string.pref_enable_datachannel_default);

        Intent intent = new Intent(host, CallActivity.class);
        intent.putExtra("org.appspot.apprtc.ROOMID", roomId);
        intent.putExtra("org.appspot.apprtc.ROOMPIN", pwd);
        intent.putExtra("host_pin", hostPin);
        intent.putExtra("guest_pin", guestPin);
        intent.putExtra("org.appspot.apprtc.IF_NEED_PIN", ifNeedPin);
        intent.putExtra("pin_code", pinNumber);
        intent.putExtra("org.appspot.apprtc.LOOPBACK", false);
        intent.putExtra("org.appspot.apprtc.VIDEO_CALL", bool(prefs, R.string.pref_videocall_key, R.string.pref_videocall_default));
        intent.putExtra("org.appspot.apprtc.SCREENCAPTURE", bool(prefs, R.string.pref_screencapture_key, R.string.pref_screencapture_default));
        intent.putExtra("org.appspot.apprtc.CAMERA2", bool(prefs, R.string.pref_camera2_key, R.string.pref_camera2_default));
        intent.putExtra("org.appspot.apprtc.VIDEO_WIDTH", videoWidth);
        intent.putExtra("org.appspot.apprtc.VIDEO_HEIGHT", videoHeight);
        intent.putExtra("org.appspot.apprtc.VIDEO_FPS", cameraFps);
        intent.putExtra("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER",
                bool(prefs, R.string.pref_capturequalityslider_key, R.string.pref_capturequalityslider_default));
        intent.putExtra("org.appspot.apprtc.VIDEO_BITRATE", videoStartBitrate);
        intent.putExtra("org.appspot.apprtc.VIDEOCODEC", string(prefs, R.string.pref_videocodec_key, R.string.pref_videocodec_default));
        intent.putExtra("org.appspot.apprtc.HWCODEC", bool(prefs, R.string.pref_hwcodec_key, R.string.pref_hwcodec_default));
        intent.putExtra("org.appspot.apprtc.CAPTURETOTEXTURE", bool(prefs, R.string.pref_capturetotexture_key, R.string.pref_capturetotexture_default));
        intent.putExtra("org.appspot.apprtc.FLEXFEC", bool(prefs, R.string.pref_flexfec_key, R.string.pref_flexfec_default));
        intent.putExtra("org.appspot.apprtc.NOAUDIOPROCESSING", bool(prefs, R.string.pref_noaudioprocessing_key, R.string.pref_noaudioprocessing_default));
        intent.putExtra("org.appspot.apprtc.AECDUMP", bool(prefs, R.string.pref_aecdump_key, R.string.pref_aecdump_default));
        intent.putExtra("org.appspot.apprtc.SAVE_INPUT_AUDIO_TO_FILE",
                bool(prefs, R.string.pref_enable_save_input_audio_to_file_key, R.string.pref_enable_save_input_audio_to_file_default));
        intent.putExtra("org.appspot.apprtc.OPENSLES", bool(prefs, R.string.pref_opensles_key, R.string.pref_opensles_default));
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AEC", bool(prefs, R.string.pref_disable_built_in_aec_key, R.string.pref_disable_built_in_aec_default));
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AGC", bool(prefs, R.string.pref_disable_built_in_agc_key, R.string.pref_disable_built_in_agc_default));
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_NS", bool(prefs, R.string.pref_disable_built_in_ns_key, R.string.pref_disable_built_in_ns_default));
        intent.putExtra("org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL",
                bool(prefs, R.string.pref_disable_webrtc_agc_and_hpf_key, R.string.pref_disable_webrtc_agc_and_hpf_default));
        intent.putExtra("org.appspot.apprtc.AUDIO_BITRATE", audioStartBitrate);
        intent.putExtra("org.appspot.apprtc.AUDIOCODEC", string(prefs, R.string.pref_audiocodec_key, R.string.pref_audiocodec_default));
        intent.putExtra("org.appspot.apprtc.DISPLAY_HUD", bool(prefs, R.string.pref_displayhud_key, R.string.pref_displayhud_default));
        intent.putExtra("org.appspot.apprtc.TRACING", bool(prefs, R.string.pref_tracing_key, R.string.pref_tracing_default));
        intent.putExtra("org.appspot.apprtc.ENABLE_RTCEVENTLOG", bool(prefs, R.string.pref_enable_rtceventlog_key, R.string.pref_enable_rtceventlog_default));
        intent.putExtra("org.appspot.apprtc.CMDLINE", false);
        intent.putExtra("org.appspot.apprtc.RUNTIME", 0);
        intent.putExtra("org.appspot.apprtc.USE_LEGACY_AUDIO_DEVICE",
                bool(prefs, R.string.pref_use_legacy_audio_device_key, R.string.pref_use_legacy_audio_device_default));
        intent.putExtra("org.appspot.apprtc.DATA_CHANNEL_ENABLED", dataChannelEnabled);
        // The data-channel details are added only when the channel is enabled. Otherwise
        // CallActivity receives only the false flag.
        if (dataChannelEnabled) {
            intent.putExtra("org.appspot.apprtc.ORDERED", bool(prefs, R.string.pref_ordered_key, R.string.pref_ordered_default));
            intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS_MS",
                    integer(prefs, R.string.pref_max_retransmit_time_ms_key, R.string.pref_max_retransmit_time_ms_default));
            intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS", integer(prefs, R.string.pref_max_retransmits_key, R.string.pref_max_retransmits_default));
            intent.putExtra("org.appspot.apprtc.PROTOCOL", string(prefs, R.string.pref_data_protocol_key, R.string.pref_data_protocol_default));
            intent.putExtra("org.appspot.apprtc.NEGOTIATED", bool(prefs, R.string.pref_negotiated_key, R.string.pref_negotiated_default));
            intent.putExtra("org.appspot.apprtc.ID", integer(prefs, R.string.pref_data_id_key, R.string.pref_data_id_default));
        }
        // The observer is registered before the activity is started, so it is already in place
        // when CallActivity's onCreate runs.
        watchCall();
        host.startActivityForResult(intent, CALL_REQUEST);
    }

    /** Reports onCallFinish once, when the CallActivity started next is destroyed. */
    private void watchCall() {
        final Application app = host.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Only the first CallActivity created after registration is tracked; later ones are
            // ignored.
            private Activity call;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (call == null && activity instanceof CallActivity) {
                    call = activity;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == call) {
                    // The observer unregisters before notifying, so onCallFinish is delivered at
                    // most once per watchCall.
                    app.unregisterActivityLifecycleCallbacks(this);
                    listener.onCallFinish();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * Returns 0 while the type preference still equals its default string. Otherwise it parses the
     * value preference; for example, "1700" gives 1700.
     */
    private int bitrate(SharedPreferences prefs, int typeKey, int typeDefault, int valueKey, int valueDefault) {
        String bitrateTypeDefault = host.getString(typeDefault);
        if (!prefs.getString(host.getString(typeKey), bitrateTypeDefault).equals(bitrateTypeDefault)) {
            return Integer.parseInt(prefs.getString(host.getString(valueKey), host.getString(valueDefault)));
        }
        return 0;
    }

    /**
     * The default resource string goes through Boolean.parseBoolean, so only "true", in any case,
     * gives true and anything else gives false.
     */
    private boolean bool(SharedPreferences prefs, int key, int defaultId) {
        return prefs.getBoolean(host.getString(key), Boolean.parseBoolean(host.getString(defaultId)));
    }

    private String string(SharedPreferences prefs, int key, int defaultId) {
        return prefs.getString(host.getString(key), host.getString(defaultId));
    }

    /**
     * A stored value that is not a number falls back to the default string, which must itself
     * parse as an integer.
     */
    private int integer(SharedPreferences prefs, int key, int defaultId) {
        String defaultString = host.getString(defaultId);
        try {
            return Integer.parseInt(prefs.getString(host.getString(key), defaultString));
        } catch (NumberFormatException e) {
            return Integer.parseInt(defaultString);
        }
    }
}
