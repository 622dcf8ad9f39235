/*
 * Presents a full-screen incoming-call prompt. On create it registers with CallManager, listens
 * for a cancel broadcast, stores a CallRecord with a pending status and starts CallPlayerService.
 * The "answer_mode" preference chooses the flow. Either it shows answer and refuse buttons and
 * finishes after 60 seconds, or it hides them and answers by itself after five seconds. Answering
 * broadcasts an answer action and hands the call to CallController, whose loading and hang-up
 * callbacks drive the entering dialog and finishing. onDestroy undoes the registrations, stops the
 * player and drops queued handler tasks.
 */
package com.calvovex.videoconference.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.support.constraint.ConstraintLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.widget.DialogUtil;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.bean.CallingResponseBean;
import com.calvovex.videoconference.dao.CallRecord;
import com.calvovex.videoconference.dao.AppDatabase;
import com.calvovex.videoconference.api.callback.ApiCallback;
import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.call.CallManager;
import com.calvovex.videoconference.util.Logger;
import com.calvovex.videoconference.util.CallController;
import com.calvovex.videoconference.util.CallerNameHelper;
import com.calvovex.videoconference.util.ServiceChecker;
import com.calvovex.videoconference.util.PrefUtils;
import com.calvovex.videoconference.util.IdGenerator;
import com.calvovex.videoconference.service.CallPlayerService;

import java.util.UUID;

public class DialogActivity extends Activity implements View.OnClickListener, CallManager.CallStateListener, CallController.CallListener {


    private RelativeLayout modeTwoLayout;
    private ConstraintLayout callingLayout;
    private TextView callingNameView;
    private Button answerButton;
    private Button refuseButton;
    private TextView callerNameView;
    /**
     * name and password both come from the launching intent. password also serves as the remote
     * identifier for sendCallingResult and CallController.startCall.
     */
    private String name;
    private String password;
    private CancelReceiver cancelReceiver;
    /**
     * 2 means automatic answer; any other value, including the default 1, shows the manual
     * buttons.
     */
    private int answerMode;
    private Handler handler = new Handler();
    private CallManager callManager;
    private Dialog dialog;
    private CallController callController;
    public final String tag = getClass().getSimpleName();
    /**
     * Generated once per instance in the constructor, so the insert, the refuse update, the
     * power-key status update and startCall all refer to the same record id.
     */
    private String callId;

    public DialogActivity() {
        callId = UUID.randomUUID().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calling_dialog_layout);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        callManager = CallManager.getInstance(this);
        callManager.addListener(this);

        answerButton = findViewById(R.id.btn_calling_answer);
        refuseButton = findViewById(R.id.btn_calling_refuse);
        answerButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);

        callerNameView = findViewById(R.id.tv_caller_name);
        callingNameView = findViewById(R.id.tv_calling_name);
        callingLayout = findViewById(R.id.cl_calling_dialog);
        modeTwoLayout = findViewById(R.id.rl_calling_mode_two);

        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        password = intent.getStringExtra("password");

        Logger.debug("DialogActivity password:", "***");
        CallerNameHelper.showCallerName(this, name, callerNameView, 16, R.string.incoming_call);

        answerButton.requestFocus();

        cancelReceiver = new CancelReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.oncallingcancel");
        // Registered here and unregistered in onDestroy; a broadcast of the cancel action closes
        // the prompt from elsewhere in the app.
        registerReceiver(cancelReceiver, intentFilter);
        answerMode = PrefUtils.getInt(this, "answer_mode", 1);

        // The record is written off the main thread with status "3", which is mirrored in the
        // "call_status" preference. Refuse later writes "2"; answering writes "1" to the
        // preference, and CallController marks the record "1".
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallRecord callRecord = new CallRecord();
                callRecord.setId(callId);
                callRecord.setPassword(password);
                callRecord.setCreateTime(IdGenerator.generate());
                callRecord.setUpdateTime(IdGenerator.generate());
                callRecord.setStatus("3");
                callRecord.setRemark("");
                AppDatabase.getInstance(getApplicationContext()).callRecordDao().insert(callRecord);
                PrefUtils.putString(DialogActivity.this, "call_status", "3");
            }
        }).start();

        // The player service starts in both modes; answer, refuse and onDestroy each run
        // stopCallPlayer.
        startCallPlayer();
        if (2 == answerMode) {
            answerButton.setVisibility(View.GONE);
            refuseButton.setVisibility(View.GONE);
            callingLayout.setVisibility(View.GONE);
            if (modeTwoLayout.getVisibility() == View.GONE) {
                modeTwoLayout.setVisibility(View.VISIBLE);
            }

            CallerNameHelper.showCallerName(this, name, callingNameView, 16, R.string.incoming_call);
            // Answer automatically after a short delay; posted on handler, so onDestroy cancels it
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent answerIntent = new Intent();
                    answerIntent.setAction("android.intent.action.oncallingAnswer");
                    getApplicationContext().sendBroadcast(answerIntent);

                    // callController is assigned further down in onCreate, before this task can
                    // run five seconds later.
                    callController.startCall(DialogActivity.this, password, "1", callId);

                    stopCallPlayer();
                }
            }, 5000);
        }else{
            answerButton.setVisibility(View.VISIBLE);
            refuseButton.setVisibility(View.VISIBLE);
        }

        // Built from the launching intent with this activity as listener, so its loading, hang-up
        // and finish callbacks land in the methods below.
        callController = new CallController(this, getIntent(), this);

        if (2 != answerMode) {
            // In manual mode the prompt closes itself after 60 seconds; onDestroy removes this
            // task if the screen closes earlier.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 60000);
        }
    }

    private void startCallPlayer() {
        Intent serviceIntent = new Intent(this, CallPlayerService.class);
        startService(serviceIntent);
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate. removeCallbacksAndMessages(null) drops every task queued on handler,
        // including the auto-answer and the 60-second close.
        super.onDestroy();
        stopCallPlayer();
        unregisterReceiver(cancelReceiver);
        handler.removeCallbacksAndMessages(null);
        callManager.removeListener(this);

        Logger.debug("", "DialogActivity onDestroy");

        // Any exception from dismissing the loading dialog is caught and only printed, so teardown
        // carries on.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            System.out.println("myDialog cancel，error！");
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_calling_answer:
                // Broadcasts the answer action, starts the call, reports "1" to the server,
                // mirrors "1" in "call_status", then stops the player. The activity is not
                // finished here.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.oncallingAnswer");
                getApplicationContext().sendBroadcast(intent);
                callController.startCall(this, password, "1", callId);
                sendCallingResult(password, "1");
                PrefUtils.putString(this, "call_status", "1");

                stopCallPlayer();
                Logger.debug(tag, "web calling answer");
                break;
            case R.id.btn_calling_refuse:
                // Updates the record to "2" on a worker thread, reports "0" to the server, stops
                // the player and closes the prompt at once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CallRecord callRecord = new CallRecord();
                        callRecord.setId(callId);
                        callRecord.setPassword(password);
                        callRecord.setCreateTime(IdGenerator.generate());
                        callRecord.setUpdateTime(IdGenerator.generate());
                        callRecord.setStatus("2");
                        callRecord.setRemark("");
                        AppDatabase.getInstance(getApplicationContext()).callRecordDao().update(callRecord);
                        PrefUtils.putString(DialogActivity.this, "call_status", "2");
                    }
                }).start();
                Logger.debug(tag, "web calling  refuse answer");
                sendCallingResult(password, "0");
                stopCallPlayer();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Passes the choice to ApiClient.callingResultNotice, with the password as remoteSn: "1" on
     * answer, "0" on refuse. Both outcomes are only logged, so a failed report leaves the UI
     * unchanged.
     */
    private void sendCallingResult(String remoteSn, String code) {
        ApiClient.getInstance(this).callingResultNotice(remoteSn, code, new ApiCallback<CallingResponseBean>() {
            @Override
            public void onSuccess(CallingResponseBean info) {
                Logger.debug(tag, "web calling callingResultNotice:onSuccess");
            }

            @Override
            public void onError(String err) {
                Logger.debug(tag, "web calling callingResultNotice:onError");
            }
        });
    }

    private void stopCallPlayer() {
        // Stops the service only when ServiceChecker finds it running by class name, so repeated
        // calls, as from answer and then onDestroy, skip stopService.
        if (ServiceChecker.isServiceRunning(this, "com.calvovex.videoconference.service.CallPlayerService")) {
            Intent serviceIntent = new Intent(this, CallPlayerService.class);
            stopService(serviceIntent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the prompt cannot be dismissed without answering, refusing or a
        // cancel.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        } else if (KeyEvent.KEYCODE_POWER == keyCode) {
            // Any power key press marks the record "2" on a worker thread before the long-press
            // check; the key is then passed on to default handling.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppDatabase appDatabase = AppDatabase.getInstance(DialogActivity.this);
                    appDatabase.callRecordDao().updateStatus(callId, "2");
                }
            }).start();
            handleLongPressPower(event);
        }

        return super.onKeyDown(keyCode, event);
    }

    // A long press on the power key puts the device to sleep after a short delay
    private void handleLongPressPower(KeyEvent event) {
        // Only a long press acts. It shows the power-off loading text, then after 2000 ms sets the
        // "power.shutdown" property to "1" and requests sleep with the power-button reason and no
        // doze.
        if (event.isLongPress()) {
            powerOffing = true;
            DialogUtil.showLoadingDialog(this, getString(R.string.power_offing), false);
            // A new Handler is used rather than handler, so onDestroy's removeCallbacksAndMessages
            // does not cancel this task.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    SystemProperties.set("power.shutdown", "1");
                    pm.goToSleep(SystemClock.uptimeMillis(), PowerManager.GO_TO_SLEEP_REASON_POWER_BUTTON, PowerManager.GO_TO_SLEEP_FLAG_NO_DOZE);
                }
            }, 2000);
        }
    }

    protected boolean powerOffing = false;

    /**
     * Finishes the activity when the cancel action arrives; onCreate registers it with only that
     * action.
     */
    private class CancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(tag, "web calling MyBroadcastReciver");
            if (action.equals("android.intent.action.oncallingcancel")) {
                finish();
            }
        }
    }

    @Override
    public void onCallHangUp() {
        finish();
    }

    @Override
    public void onCallFinish() {
        finish();
    }

    @Override
    public void onShowLoading() {
        showEnteringDialog();
    }

    @Override
    public void onHideLoading() {
        dismissEnteringDialog();
    }

    /**
     * Shown while CallController joins the meeting. An earlier dialog is dismissed first, so the
     * dialog field holds at most one.
     */
    private void showEnteringDialog() {
        if (!isFinishing()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = DialogUtil.showLoadingDialog(this, getString(R.string.entering_meet), true);
        }
    }

    /**
     * Does nothing once the activity is finishing; onDestroy dismisses the dialog in that case.
     */
    private void dismissEnteringDialog() {
        if (!isFinishing()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
