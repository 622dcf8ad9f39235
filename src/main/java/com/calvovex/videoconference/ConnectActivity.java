/*
 * Runs the home screen of the conference client: the user types a meeting number, picks one from
 * recent history, or has one handed in through a stored passcode, and the screen resolves it with
 * the server and launches CallActivity. A join flows joinRoom → getRoomAlias → an optional PIN
 * dialog and verifyPin → checkPinAndJoin → startCallActivity, which turns media settings from
 * preferences or the launching intent into intent extras. The loading dialog and the
 * meetingCancelled flag are shared by that chain and the back key, so a join cancelled while
 * loading never starts a call. Recent rooms live both in roomHistory and in SharedPreferences as a
 * JSON array, newest first and capped at five. The same screen also drives the privacy dialog,
 * update download and install, a clock refreshed every second, network broadcasts relayed over
 * EventBus, and speech results that fill a text field with digits.
 */
package com.calvovex.videoconference;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.mobile.widget.DialogUtil;
import com.mobile.widget.TipToast;
import com.calvovex.videoconference.activity.DeviceNameSetting;
import com.calvovex.videoconference.activity.HistoryActivity;
import com.calvovex.videoconference.activity.PrivacyServiceActivity;
import com.calvovex.videoconference.activity.SettingActivity;
import com.calvovex.videoconference.bean.DismissPinDialogMsg;
import com.calvovex.videoconference.bean.ModifyDeviceNameMsg;
import com.calvovex.videoconference.bean.NetworkMsg;
import com.calvovex.videoconference.bean.PassCodeMsg;
import com.calvovex.videoconference.bean.PwdInfo;
import com.calvovex.videoconference.bean.RoomAlias;
import com.calvovex.videoconference.adapter.RoomHistoryAdapter;
import com.calvovex.videoconference.update.UpdateManager;
import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.api.callback.ApiCallback;
import com.calvovex.videoconference.call.CallManager;
import com.calvovex.videoconference.util.CallController;
import com.calvovex.videoconference.util.Logger;
import com.calvovex.videoconference.util.NetworkUtils2;
import com.calvovex.videoconference.util.PrefUtils;
import com.calvovex.videoconference.util.SpeechJsonParser;
import com.calvovex.videoconference.util.TextUtil;
import com.calvovex.videoconference.view.PinDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * 主界面管理
 */
public class ConnectActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, UpdateManager.UpdateListener,
        CallManager.CallStateListener, CallController.CallListener {
    private static final String TAG = "ConnectActivity";
    /**
     * Preference key names, resolved from string resources in onCreate and read later by
     * startCallActivity when it builds the call intent.
     */
    private String resolutionKey;//视频分辨率
    private String startAudioBitrateValueKey;//起始音频码率
    /**
     * Each bitrate setting is a pair: the plain key holds a mode and the matching value key holds
     * the number, which is read only when the mode differs from its default.
     */
    private String startAudioBitrateKey;
    private String maxVideoBitrateValueKey;//最大视频码率
    private String maxVideoBitrateKey;
    private String fpsKey;//帧率
    /**
     * Registered in onCreate and unregistered in onDestroy; it stays null when onCreate finishes
     * early because the activity is not the task root.
     */
    private NetworkChangeReceiver networkReceiver;
    /**
     * Default SharedPreferences, holding both the room history and every call setting that
     * startCallActivity reads.
     */
    private SharedPreferences prefs;
    /**
     * roomListKey names the JSON array string of recent rooms, while roomKey holds only the last
     * room passed to addRoomHistory.
     */
    private String roomListKey;
    private String roomKey;
    private String roomServerUrlKey;
    /**
     * Checked in onActivityResult together with cmdLineRequested; calls started by
     * startCallActivity come back under CALL_REQUEST instead.
     */
    private static final int CONNECTION_REQUEST = 1;//连接请求
    private static final int CALL_REQUEST = 100;//呼叫请求
    /**
     * Static, so it survives activity recreation within the process. It is cleared in
     * onActivityResult.
     */
    private static boolean cmdLineRequested;
    private ImageView settingsIcon;
    /**
     * In-memory copy of the recent rooms, newest first. The adapter is built on this same list,
     * and onResume hands it back to the adapter before refreshing.
     */
    private ArrayList<String> roomHistory;
    private RecyclerView historyList;
    private RoomHistoryAdapter roomAdapter;
    private ImageView aiIcon;
    private ImageView shareIcon;
    private TextView shareText;
    private TextView aiText;
    private TextView pwText;
    private ImageView historyIcon;
    private TextView settingsText;
    private TextView settingsButton;
    private TextView timeText;
    private TextView dateText;
    private TextView currentIpText;
    private TextView deviceNameView;
    private EditText roomEditText;
    private TextView connectButton;
    /**
     * The one tracked loading dialog. showLoading replaces it and hideLoading only dismisses it,
     * so the reference can point at a dismissed dialog, which is why every use checks isShowing.
     */
    private Dialog loadingDialog;
    /**
     * Stays null until the delayed update check runs five seconds after onCreate.
     */
    private UpdateManager updateManager;
    /**
     * Cached by getDownloadView and by the update dialog's confirm action. hideDownloadView and
     * onDownloadFailed rely on it having been cached by one of those first.
     */
    private View downloadView;
    /**
     * Version code read in onCreate. Accepting the privacy dialog stores it as app_version, which
     * is what later launches compare against.
     */
    private int appCurrentVersion;
    private boolean firstInstall;
    private int appOldVersion;
    /**
     * onResume checks whether this dialog is showing before it auto-joins a passed-in passcode, so
     * a join does not start behind the agreement.
     */
    private Dialog privacyDialog;
    private ImageView clearIcon;
    /**
     * Set by the back key while the loading dialog shows and reset at the start of each joinRoom.
     * While it is true, startCallActivity returns without launching.
     */
    private boolean meetingCancelled = false;
    /**
     * Main-thread handler for the clock, the delayed update check, the delayed privacy dialog and
     * the install-button focus. onDestroy removes all of its callbacks at once.
     */
    private Handler handler = new Handler();
    /**
     * Dismissed after a successful join and by dismissDialogs, alongside secondDialog.
     */
    private Dialog passwordDialog;
    private String engineType = "cloud";// 引擎类型
    /**
     * Speech callbacks and the network receiver switch this view between the static and the
     * animated wave drawables. Every use checks it for null first.
     */
    private GifImageView waveImageView;
    /**
     * onResult writes recognized digits into this field, so it has to be set before a recognition
     * result arrives.
     */
    private EditText speechTargetView;
    /**
     * Rebuilt from scratch out of recognizedParts on every result rather than appended to.
     */
    private StringBuffer recognizedText; // 听写结果
    /**
     * Keyed by each result's sn field. Insertion order is kept, so joining the values gives the
     * text in arrival order, and a repeated sn replaces its earlier part in place.
     */
    private HashMap<String, String> recognizedParts = new LinkedHashMap<String, String>(); // 用HashMap存储听写结果
    private PinDialog pinDialog;
    private Dialog secondDialog;
    /**
     * Digits kept from the last rebuilt text, also used for the cursor position in the target
     * field.
     */
    private String recognizedDigits; // 识别出来的数字
    /**
     * onResult processes results only while this is "json"; any other value makes it ignore them.
     */
    private String resultFormat = "json";// 识别结果格式 json results
    int pendingCount = 0;
    /**
     * The same three permissions are also checked inline before every join, in onCreate, the
     * connect click and onResume. Keep those checks in step with this list.
     */
    private String[] requiredPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    /**
     * Rebuilt on each requestPermissions call. Only its size is used, to decide whether to prompt.
     */
    private List<String> missingPermissions = new ArrayList<>();
    /**
     * The request code that onRequestPermissionsResult matches against.
     */
    private final int permissionRequestCode = 300;
    /**
     * Set when any permission under permissionRequestCode comes back denied, and cleared at the
     * start of every permission result.
     */
    private boolean permissionDenied;

    /**
     * Collects which required permissions are not yet granted. If at least one is missing it
     * requests the whole list, not only the missing ones. No join is resumed afterwards, because
     * onRequestPermissionsResult only records a denial, so the user has to start the join again.
     */
    private void requestPermissions() {
        // Cleared first so entries from an earlier call are not counted twice.
        missingPermissions.clear();
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(ConnectActivity.this, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(requiredPermissions[i]);
            }
        }
        if (missingPermissions.size() > 0) {
            ActivityCompat.requestPermissions(ConnectActivity.this, requiredPermissions, permissionRequestCode);
        } else {
            Log.d(TAG, "所有权限都已通过");
        }
    }

    private void showPrivacyDialog() {
        // The four callbacks run in order for the privacy policy link, the user agreement link,
        // refuse and accept. Refusing ends the whole app, and accepting asks for permissions and
        // records the version.
        privacyDialog = DialogUtil.showAgreementDialog(ConnectActivity.this, getString(R.string.tv_promise), getString(R.string.tv_privacy_policy),
                getString(R.string.tv_user_agreement), getString(R.string.tv_do_not_accept), getString(R.string.tv_accept), view -> {
                    Intent intent = new Intent(ConnectActivity.this, PrivacyServiceActivity.class);
                    // The same extra key tells PrivacyServiceActivity which document to show:
                    // "privacy_policy" here and "user_agreement" in the next callback.
                    intent.putExtra("privacy_policy", "privacy_policy");
                    startActivity(intent);
                }, view -> {
                    Intent intent = new Intent(ConnectActivity.this, PrivacyServiceActivity.class);
                    intent.putExtra("privacy_policy", "user_agreement");
                    startActivity(intent);
                }, view -> {
                    exitApp(ConnectActivity.this);
                }, view -> {
                    requestPermissions();
                    // The version is stored only on accept, which keeps the dialog from returning
                    // until the version code rises above this value.
                    PrefUtils.putInt(ConnectActivity.this, "app_version", appCurrentVersion);
                });
    }

    /**
     * 获取设置项：String
     */
    private String getStringSetting(int settingKey, String intentName, int defaultId, boolean useFromIntent) {
        // In intent mode a missing extra falls back to the resource default, not to the stored
        // preference, so saved settings are ignored completely. Otherwise the preference named by
        // the settingKey resource is read with that same default.
        String defaultValue = getString(defaultId);
        if (useFromIntent) {
            String value = getIntent().getStringExtra(intentName);
            if (value != null) {
                return value;
            } else {
                return defaultValue;
            }
        } else {
            String attributeName = getString(settingKey);
            return prefs.getString(attributeName, defaultValue);
        }
    }

    public static void exitApp(Context context) {
        // Finishes and removes every task of this app, then kills its own process and calls
        // System.exit. Callers should not expect any code after this call to run.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
        for (ActivityManager.AppTask task : tasks) {
            task.finishAndRemoveTask();
        }
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    @Override
    public void onClick(View view) {
        // Only the settings icon and the settings button act here. The other views registered with
        // this listener, such as share, AI and the room field, match no case and do nothing.
        switch (view.getId()) {
            case R.id.iv_settings:
            case R.id.btn_setting:
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this instance is launched into a task that already has activities below it, it
        // closes at once and skips all setup, including receiver and EventBus registration.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // With readAgain false, defaults from R.xml.preferences are written only when they have
        // not been applied before, so values the user has saved are kept.
        PreferenceManager.setDefaultValues(ConnectActivity.this, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(ConnectActivity.this);
        resolutionKey = getString(R.string.pref_resolution_key);
        fpsKey = getString(R.string.pref_fps_key);
        maxVideoBitrateKey = getString(R.string.pref_maxvideobitrate_key);
        maxVideoBitrateValueKey = getString(R.string.pref_maxvideobitratevalue_key);
        startAudioBitrateKey = getString(R.string.pref_startaudiobitrate_key);
        startAudioBitrateValueKey = getString(R.string.pref_startaudiobitratevalue_key);
        roomServerUrlKey = getString(R.string.pref_room_server_url_key);
        roomKey = getString(R.string.pref_room_key);
        roomListKey = getString(R.string.pref_room_list_key);
        setContentView(R.layout.activity_connect);
        // Leaves touch mode so that key or remote navigation shows focus, which the focus-scale
        // animations below depend on.
        Instrumentation inst = new Instrumentation();
        inst.setInTouchMode(false);
        settingsIcon = (ImageView) findViewById(R.id.iv_settings);
        settingsButton = (TextView) findViewById(R.id.btn_setting);
        historyList = (RecyclerView) findViewById(R.id.lv_history);//房间列表
        aiIcon = (ImageView) findViewById(R.id.iv_ai);
        shareIcon = (ImageView) findViewById(R.id.iv_share);
        settingsIcon.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        aiIcon.setOnClickListener(this);
        settingsIcon.setOnFocusChangeListener(this);
        shareIcon.setOnFocusChangeListener(this);
        aiIcon.setOnFocusChangeListener(this);
        shareText = (TextView) findViewById(R.id.tv_share);
        aiText = (TextView) findViewById(R.id.tv_ai);
        pwText = (TextView) findViewById(R.id.tv_pw);
        historyText = (TextView) findViewById(R.id.tv_history);
        settingsText = (TextView) findViewById(R.id.tv_settings);
        timeText = (TextView) findViewById(R.id.txt_time);
        dateText = (TextView) findViewById(R.id.txt_date);
        currentIpText = (TextView) findViewById(R.id.txt_current_ip);
        roomEditText = (EditText) findViewById(R.id.room_edittext);
        clearIcon = (ImageView) findViewById(R.id.iv_connect_clear);
        roomEditText.setOnClickListener(this);
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roomEditText.setText("");
            }
        });
        // The GO action on the soft keyboard joins with the trimmed text when all three
        // permissions are granted, and returning true consumes the action in both cases. Unlike
        // the connect button, an empty field is still passed to joinRoom.
        roomEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                if (ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    joinRoom(roomEditText.getText().toString().trim());
                } else {
                    requestPermissions();
                }
                return true;
            }
            return false;
        });
        deviceNameView = (TextView) findViewById(R.id.tv_device_name);

        String roomValue = prefs.getString(roomKey, "");
        roomHistory = new ArrayList<String>();//创建一个ArrayList
        // History is stored as a JSON array string. A missing key leaves the list empty, and an
        // unparsable string is logged and also leaves it empty.
        String roomListJson = prefs.getString(roomListKey, null);
        if (roomListJson != null) {
            try {
                JSONArray jsonArray = new JSONArray(roomListJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    roomHistory.add(jsonArray.get(i).toString());
                }
            } catch (JSONException e) {
                Logger.error("ConnectActivity", "Failed to load room list: " + e.toString());
            }
        }
        roomAdapter = new RoomHistoryAdapter(ConnectActivity.this, roomHistory);
        // Tapping an entry fills the field, moves the cursor to the end and, when permissions
        // allow, joins at once. The room is read from roomHistory by position rather than taken
        // from the callback argument.
        roomAdapter.setOnRoomClickListener(new RoomHistoryAdapter.OnRoomClickListener() {
            @Override
            public void onRoomClick(int position, String room) {
                String room_name = roomHistory.get(position);
                roomEditText.setText(room_name);
                roomEditText.setSelection(room_name.length());
                if (ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    joinRoom(room_name);
                } else {
                    requestPermissions();
                }
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ConnectActivity.this);
        historyList.setLayoutManager(linearLayoutManager);//设置recycleview
        historyList.setAdapter(roomAdapter);//设置适配器
        connectButton = (TextView) findViewById(R.id.connect_button);
        connectButton.setOnClickListener(connectClickListener);
        connectButton.setOnFocusChangeListener(this);
        historyIcon = (ImageView) findViewById(R.id.iv_history);
        historyIcon.setOnClickListener(historyClickListener);
        historyIcon.setOnFocusChangeListener(this);
        roomEditText.setOnFocusChangeListener(roomFocusListener);
        roomEditText.addTextChangedListener(roomTextWatcher);

        // Touching the field reopens a hidden history list if it has entries. Returning false lets
        // the EditText still handle the touch for focus and the cursor.
        roomEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (historyList.getVisibility() == View.GONE) {
                    if (roomHistory.size() > 0) {
                        historyList.setVisibility(View.VISIBLE);
                    } else {
                        historyList.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
        // A name saved earlier is shown right away; onResume shows it again each time the screen
        // returns.
        String deviceName = PrefUtils.getString(ConnectActivity.this, "device_name", "");
        if (!TextUtils.isEmpty(deviceName)) {
            showDeviceName(deviceName);
        }
        // A VIEW intent auto-joins the last saved room, skipped while cmdLineRequested is still
        // set from an earlier request in this process. An empty saved room does nothing.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && !cmdLineRequested) {
            String lastRoom = prefs.getString(roomKey, "");
            if (ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (!TextUtils.isEmpty(lastRoom)) {
                    joinRoom(lastRoom);
                }
            } else {
                requestPermissions();
            }
        }
        // Starts the clock. It reposts itself every second until onDestroy clears the handler.
        handler.post(clockTicker);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");//监听网络连接状态
        networkReceiver = new NetworkChangeReceiver();
        this.registerReceiver(networkReceiver, intentFilter);
        // From here until onDestroy, the @Subscribe methods below receive posted events on the
        // main thread.
        EventBus.getDefault().register(this);//EventBus
        // The update check runs five seconds after creation. If the activity is destroyed sooner,
        // onDestroy removes it before it runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initUpdateManager();//检查app更新
            }
        }, 5 * 1000);
        //语音转写
        SpeechUtility.createUtility(this, "appid=YOUR_APP_ID");
        // The recognizer is cancelled and destroyed in onDestroy.
        speechRecognizer = SpeechRecognizer.createRecognizer(this, speechInitListener);

        // 隐私协议弹窗
        firstInstall = PrefUtils.getBoolean(ConnectActivity.this, "is_first_install", true);
        appCurrentVersion = getAppVersionCode();
        appOldVersion = PrefUtils.getInt(ConnectActivity.this, "app_version", 0);
        Log.d(TAG, "appCurrentVersion:" + appCurrentVersion + ",appOldVersion:" + appOldVersion);
        // A stored version of 0 means the privacy dialog has never been accepted. The version is
        // written only on accept. In that case the dialog is shown after a 1 s delay.
        // After an upgrade it is shown at once. For example, stored 12 and current 13 shows it
        // again, and accepting stores 13. A version that did not increase shows nothing.
        if (appOldVersion == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPrivacyDialog();
                }
            }, 1000);
        } else if (appCurrentVersion > appOldVersion) {
            showPrivacyDialog();
        }
    }


    /**
     * Only logs the init code. A non-zero code is written a second time through Logger, and no
     * state changes.
     */
    private InitListener speechInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "SpeechRecognizer init() code = " + code);
            if (code != 0) {
                Logger.info(TAG, "mInitListener init error，错误码：" + code);
            }
        }
    };

    /**
     * 聚焦动画
     */
    private void animateFocus(View imageView, View textView, boolean hasFocus) {
        // Gaining focus scales both views up to 1.2 times and losing it brings them back to 1.0.
        // Alpha stays at 1.0 in both cases.
        if (hasFocus) {
            android.support.v4.view.ViewCompat.animate(imageView).scaleX(1.2f).scaleY(1.2f).alpha(1.0f).start();
            android.support.v4.view.ViewCompat.animate(textView).scaleX(1.2f).scaleY(1.2f).alpha(1.0f).start();
        } else {
            android.support.v4.view.ViewCompat.animate(imageView).scaleX(1.0f).scaleY(1.0f).alpha(1.0f).start();
            android.support.v4.view.ViewCompat.animate(textView).scaleX(1.0f).scaleY(1.0f).alpha(1.0f).start();
        }
    }


    /**
     * 读取设置项：Boolean
     */
    private boolean getBooleanSetting(int settingKey, String intentName, int defaultId, boolean useFromIntent) {
        // The default comes from a string resource parsed with Boolean.parseBoolean, so only
        // "true" in any letter case gives true. Intent mode reads the extra with that default, and
        // otherwise the boolean preference is read.
        boolean defaultValue = Boolean.parseBoolean(getString(defaultId));
        if (useFromIntent) {
            return getIntent().getBooleanExtra(intentName, defaultValue);
        } else {
            String attributeName = getString(settingKey);
            return prefs.getBoolean(attributeName, defaultValue);
        }
    }

    /**
     * 读取设置项：int
     */
    private int getIntSetting(int settingKey, String intentName, int defaultId, boolean useFromIntent) {
        // Preferences hold these numbers as strings, so the stored value is parsed. For example
        // "10" yields 10, while "abc" is logged and replaced by the resource default. Intent mode
        // reads an int extra directly.
        String defaultString = getString(defaultId);
        int defaultValue = Integer.parseInt(defaultString);
        if (useFromIntent) {
            return getIntent().getIntExtra(intentName, defaultValue);
        } else {
            String attributeName = getString(settingKey);
            String value = prefs.getString(attributeName, defaultString);
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Logger.error(TAG, "Wrong setting for: " + attributeName + ":" + value);
                return defaultValue;
            }
        }
    }


    public void addRoomHistory(String room) {
        //处理重复的房间号 if exists
        if (!roomHistory.contains(room)) {
            roomHistory.add(0, room);//添加到第一个
            if (roomHistory.size() > 5) {
                roomHistory.remove(5);//最多5个
            }
        } else {
            roomHistory.remove(room);
            roomHistory.add(0, room);
        }
        // Both the last room and the whole list are written. commit writes synchronously, and here
        // it runs on the main thread because the PassCodeMsg handler calls this method.
        JSONArray jsonArray = new JSONArray(roomHistory);
        String jsonString = jsonArray.toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(roomKey, room);
        editor.putString(roomListKey, jsonString);
        editor.commit();
    }

    /**
     * 安装下载的apk
     */
    private void installApk(String apkPath) {
        // The install intent starts in a new task and carries the APK MIME type so the system
        // package installer handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(apkPath);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//android 7.0以上
            // From Android 7 a file URI cannot be handed to another app, so the APK goes out
            // through this FileProvider authority with a read grant. The authority string must
            // match the provider declared in the manifest.
            uri = FileProvider.getUriForFile(this, "com.calvovex.videoconference.provider", file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * 获取版本号
     */
    private int getAppVersionCode() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Returns 0 when the package info cannot be read, which makes onCreate's upgrade check
            // false.
            if (pi != null) {
                return pi.versionCode;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * 开启加载框
     */
    private void showLoading() {
        // Any dialog that is still showing is dismissed before a new one is created, so at most
        // one loading dialog is tracked at a time.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = DialogUtil.showLoadingDialog(ConnectActivity.this, getString(R.string.entering_meet), true);
    }

    /**
     * 关闭加载框
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

    }

    /**
     * 检查是否有新版本
     */
    private void initUpdateManager() {
        updateManager = new UpdateManager(ConnectActivity.this, this);
        updateManager.checkForUpdate();
    }

    private void showDeviceName(String deviceName) {
        TextView tv_device_name = (TextView) findViewById(R.id.tv_device_name);//设备名称
        // Names wider than 20 units by TextUtil.getCharWidth are cut to the longest prefix that
        // fits, plus "...". For a 25-unit name of single-unit characters, prefixes of 24, 23 and
        // so on are tried until 20 fits, which gives 20 characters and "...".
        int length = TextUtil.getCharWidth(deviceName);
        StringBuffer sb = new StringBuffer();
        if (length > 20) {
            for (int i = deviceName.length() - 1; ; i--) {
                // If the search runs below zero the method returns and the view keeps its previous
                // text.
                if (i < 0) {
                    return;
                }
                String prefix = deviceName.substring(0, i);
                if (TextUtil.getCharWidth(prefix) <= 20) {
                    deviceName = prefix + "...";
                    break;
                }
            }
        }
        tv_device_name.setText(deviceName);
    }

    private Runnable clockTicker = new Runnable() {
        @Override
        public void run() {
            // Both formatters are created on each tick. dateText always shows year/month/day,
            // whatever the system date style.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
            Date date = new Date(System.currentTimeMillis());
            String dateStr = sdf.format(date);
            String timeStr = sdfTime.format(date);
            dateText.setText(dateStr);
            // The "HH:mm" string is split so the hour can be reformatted while the minutes are
            // reused unchanged.
            String[] times = timeStr.split(":");
            int hour = Integer.parseInt(times[0]);
            // The 12-hour branch shows noon and midnight as 12. For example, 15:07 becomes
            // "3:07PM", 12:30 "12:30PM", 00:30 "12:30AM" and 09:05 "9:05AM".
            if (!DateFormat.is24HourFormat(ConnectActivity.this)) {
                if (hour >= 12) {
                    timeText.setText((hour > 12 ? hour - 12 : hour) + ":" + times[1] + "PM");
                } else {
                    timeText.setText((hour == 0 ? 12 : hour) + ":" + times[1] + "AM");
                }

            } else {
                // Integer.parseInt drops the leading zero, so hours below 10 are padded again. For
                // example, "09" becomes 9, which becomes "09".
                if (hour < 10) {
                    timeText.setText("0" + hour + ":" + times[1]);
                } else {
                    timeText.setText(hour + ":" + times[1]);
                }
            }

            // Reposting from inside run keeps the tick going. Without this line the clock would
            // stop after its first update.
            handler.postDelayed(clockTicker, 1000);
        }
    };

    private View.OnFocusChangeListener roomFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Acts only while resumed, so focus changes during restore or while another screen is
            // on top do not pop up the keyboard.
            if (hasFocus && isResumed()) {
                if (v.getId() == R.id.room_edittext) {
                    showKeyBoard(v);
                } else {
                    hideSoftKeyboardFocus();
                }
            }
        }
    };

    private TextWatcher roomTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any text hides the history list and gives the connect button its filled background.
            // An empty field restores the selector background and shows the history only when it
            // has entries.
            int length = s.toString().length();
            if (length > 0) {
                if (historyList.getVisibility() == View.VISIBLE) {
                    historyList.setVisibility(View.GONE);
                }
                connectButton.setBackground(getResources().getDrawable(R.drawable.btn_confirm_bg));
            } else {
                connectButton.setBackground(getResources().getDrawable(R.drawable.btn_confirm_selector_bg));
                if (historyList.getVisibility() == View.GONE) {
                    if (roomHistory.size() > 0) {
                        historyList.setVisibility(View.VISIBLE);
                    } else {
                        historyList.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    private View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resets every other icon and label to normal size and leaves the history pair
            // enlarged before HistoryActivity opens.
            animateFocus(connectButton, pwText, false);
            animateFocus(shareIcon, shareText, false);
            animateFocus(aiIcon, aiText, false);
            animateFocus(historyIcon, historyText, true);
            animateFocus(settingsIcon, settingsText, false);
            startActivity(new Intent(ConnectActivity.this, HistoryActivity.class));
        }
    };

    private final View.OnClickListener connectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Joins only with a non-empty trimmed number and all three permissions granted. An
            // empty field is silently ignored, and missing permissions trigger the request
            // instead.
            if (ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                String roomNumber = roomEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(roomNumber)) {
                    joinRoom(roomNumber);
                }
            } else {
                requestPermissions();
            }
        }
    };

    private void joinRoom(String meetNumber) {
        // No join is attempted until a device name is saved; the toast asks for one.
        if (TextUtils.isEmpty(PrefUtils.getString(ConnectActivity.this, "device_name", ""))) {
            TipToast.make(ConnectActivity.this).show(R.string.setting_device_name);
            return;
        }
        // Clears any cancel left over from the back key so that this new join can reach
        // startCallActivity.
        meetingCancelled = false;//初始化假定进入会议
        showLoading();
        // The loading dialog shown above stays up through this request. Each branch below that
        // ends the flow hides it, and the no-PIN branch leaves that to checkPinAndJoin.
        ApiClient.getInstance(getApplicationContext()).getRoomAlias(meetNumber, new ApiCallback<RoomAlias>() {
            @Override
            public void onSuccess(RoomAlias response) {
                Logger.info(TAG, "onSuccess: get room alias result : " + response.getRetcode());
                // A retcode of "-1" ends the join with the meeting-password error toast before any
                // server URL is changed.
                if ("-1".equals(response.getRetcode())) {
                    hideLoading();
                    TipToast.make(ConnectActivity.this).show(R.string.meet_pwd_error);
                    return;
                }
                // For rooms that are not mixed-cloud, a saved current_location takes precedence
                // over the returned node URL. Mixed-cloud rooms always use the node URL. This sets
                // the server that the following API calls are sent to.
                if (response.getIsMixedCloud() != 1) {
                    String current_location = PrefUtils.getString(ConnectActivity.this, "current_location", "");
                    if (!TextUtils.isEmpty(current_location)) {
                        ApiClient.getInstance(ConnectActivity.this).setServerUrl(current_location);
                    } else {
                        ApiClient.getInstance(ConnectActivity.this).setServerUrl(response.getCnodeUrl());
                    }
                } else {
                    ApiClient.getInstance(ConnectActivity.this).setServerUrl(response.getCnodeUrl());
                }

                // pinFlag "0" continues without a PIN, and "1" asks for one. Any other value, null
                // included, ends the join as a failure.
                if ("0".equals(response.getPinFlag())) {
                    checkPinAndJoin(meetNumber, response.getVmr(), null);
                } else if ("1".equals(response.getPinFlag())) {
                    hideLoading();
                    // The loading dialog is hidden while the PIN dialog waits for input and shown
                    // again once a PIN is submitted.
                    pinDialog = new PinDialog(ConnectActivity.this, getString(R.string.input_pin), getString(R.string.ok), new PinDialog.PinInputListener() {
                        @Override
                        public void onPinInput(String pwd) {
                            // Empty input is ignored and the dialog stays open for another try.
                            if (TextUtils.isEmpty(pwd)) {
                                return;
                            }
                            // Without a network the PIN is not sent; the toast shows and the
                            // dialog stays open.
                            if (NetworkUtils2.isNetworkConnected(ConnectActivity.this)) {
                                showLoading();
                                ApiClient.getInstance(getApplicationContext()).verifyPin(response.getConfId(), pwd, new ApiCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean verified) {
                                        if (verified) {
                                            // The PIN dialog is dismissed only after the server
                                            // confirms the PIN. The loading dialog shown above
                                            // stays up until checkPinAndJoin finishes.
                                            if (pinDialog != null && pinDialog.isShowing()) {
                                                pinDialog.dismiss();
                                            }
                                            checkPinAndJoin(meetNumber, response.getVmr(), pwd);
                                        } else {
                                            // A rejected PIN leaves the PIN dialog open so the
                                            // user can enter it again.
                                            hideLoading();
                                            TipToast.make(ConnectActivity.this).show(R.string.pin_error);
                                        }
                                    }

                                    @Override
                                    public void onError(String errorMessage) {
                                        hideLoading();
                                        TipToast.make(ConnectActivity.this).show(R.string.join_meet_failed);
                                    }
                                });
                            } else {
                                TipToast.make(ConnectActivity.this).show(R.string.network_disable);
                            }
                        }
                    });
                    pinDialog.show();
                } else {
                    Log.e(TAG, "onSuccess: get room alias  result null");
                    hideLoading();
                    TipToast.make(ConnectActivity.this).show(R.string.join_meet_failed);
                }
            }

            @Override
            public void onError(String errorMessage) {
                // Errors are told apart in order: no network first, then a message containing
                // "timeout", and anything else is treated as a domain error.
                hideLoading();
                Logger.error(TAG, "onError getRoomAlias: " + errorMessage);
                if (!NetworkUtils2.isNetworkConnected(ConnectActivity.this)) {
                    TipToast.make(ConnectActivity.this).show(R.string.network_disable);
                } else if (errorMessage != null && errorMessage.contains("timeout")) {
                    TipToast.make(ConnectActivity.this).show(R.string.join_meet_failed);
                } else {
                    TipToast.make(ConnectActivity.this).show(R.string.join_meet_failed_domian_error);
                }
            }
        });
    }

    private void checkPinAndJoin(String realMeetNumber, String vmr, String pin) {
        // Loading is hidden as soon as any reply arrives. Only retcode 0 starts the call, and a
        // null response or any other code shows the join-failed toast.
        ApiClient.getInstance(getApplicationContext()).getPwdInfo(realMeetNumber, new ApiCallback<PwdInfo>() {
            @Override
            public void onSuccess(PwdInfo response) {
                hideLoading();
                if (response != null && response.getRetcode() == 0) {
                    // The vmr goes in as meetNumber and becomes ROOMID, while the entered number
                    // fills the pwd parameter and becomes ROOMPIN. ifNeedPin is true only when
                    // withoutGuestPin is 0.
                    startCallActivity(vmr, realMeetNumber, response.getHostPasscode(), response.getGuestPasscode(), pin, false, false, false, 0, response.getWithoutGuestPin() == 0);
                    if (passwordDialog != null && passwordDialog.isShowing()) {
                        passwordDialog.dismiss();
                    }
                    if (secondDialog != null && secondDialog.isShowing()) {
                        secondDialog.dismiss();
                    }
                } else {
                    TipToast.make(ConnectActivity.this).show(R.string.join_meet_failed);
                    return;
                }
            }

            @Override
            public void onError(String errorMessage) {
                hideLoading();
                TipToast.make(ConnectActivity.this).show(R.string.join_meet_failed);
            }
        });
    }

    @Override
    public void onDownloadStart() {

    }

    @Override
    public void onApkPathReady(String apkPath) {
        // An empty or null path is ignored.
        if (!TextUtils.isEmpty(apkPath)) {
            installApk(apkPath);
        }
    }

    @Override
    public void onUpdateAvailable() {
        // The prompt shows only while resumed and when no update dialog is already up, so repeated
        // notices do not stack. Otherwise the notice is just logged.
        if (isResumed() && ((updateDialog == null || !updateDialog.isShowing()))) {
            updateDialog = DialogUtil.showUpdateDialog(ConnectActivity.this, getString(R.string.update_tips), getString(R.string.update_tip),
                    getString(R.string.update_now), getString(R.string.do_not_update), view -> {
                        // Accepting shows the download view, starts the download and sets the
                        // shared ApiClient.isDownloading flag. The second action is null, so
                        // declining only closes the dialog.
                        downloadView = findViewById(R.id.view_download);
                        downloadView.setVisibility(View.VISIBLE);
                        updateManager.startDownload();
                        ApiClient.isDownloading = true;
                    }, null);
        } else {
            Log.d(TAG, "hasAppUpdate but not resumed or pinDialog isshowing");
        }
    }

    @Override
    public View getDownloadView() {
        // Looks the view up again and caches it, so the later hide and failure handlers have a
        // reference to use.
        downloadView = findViewById(R.id.view_download);
        return downloadView;
    }

    @Override
    public void hideDownloadView() {
        downloadView.setVisibility(View.GONE);
    }

    @Override
    public void onDownloadFailed() {
        TipToast.make(ConnectActivity.this).show(R.string.download_update_failed);
        // Hides the progress view and clears isDownloading, so a later update can start a new
        // download.
        downloadView.setVisibility(View.GONE);
        ApiClient.isDownloading = false;
    }

    @Override
    public void showDownloadLoading() {
        showLoading();
    }

    @Override
    public void hideDownloadLoading() {
        hideLoading();
    }

    @Override
    public void onUpdateCheckFailed() {
        Logger.error(TAG, "check update failed");
    }

    @Override
    public void onNoUpdate() {
        Logger.info(TAG, "no update to use");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result under CONNECTION_REQUEST while cmdLineRequested is set is passed on to this
        // activity's own caller, the flag is cleared and the activity finishes.
        if (requestCode == CONNECTION_REQUEST && cmdLineRequested) {
            Logger.info(TAG, "Return: " + resultCode);
            setResult(resultCode);
            cmdLineRequested = false;
            finish();
            return;
        } else if (requestCode == CALL_REQUEST) {

        } else if (requestCode == 200) {
            // Request code 200 only clears the download flag.
            ApiClient.isDownloading = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an instance that finished early in onCreate and never registered
        // the receiver.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        if (speechRecognizer != null) {
            // cancel stops any recognition in progress before destroy releases the recognizer.
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        }
        EventBus.getDefault().unregister(this);
        // Drops the clock ticker and the delayed update check and privacy dialog.
        handler.removeCallbacksAndMessages(null);
        Log.d(TAG, "onDestroy");
        // Dismissed here so the dialog is not left attached to a destroyed window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.connect_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_loopback) {

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Maps the focused view to its icon and label pair; the connect button pairs with pwText.
        // Views with no matching id leave both null, and nothing animates.
        int id = view.getId();
        View imageView = null;
        View textView = null;
        switch (id) {
            case R.id.iv_settings:
                imageView = settingsIcon;
                textView = settingsText;
                break;
            case R.id.iv_share:
                imageView = shareIcon;
                textView = shareText;
                break;
            case R.id.iv_ai:
                imageView = aiIcon;
                textView = aiText;
                break;
            case R.id.connect_button:
                imageView = connectButton;
                textView = pwText;
                break;
            case R.id.iv_history:
                imageView = historyIcon;
                textView = historyText;
                break;
        }
        if (imageView != null && textView != null) {
            animateFocus(imageView, textView, hasFocus);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //拦截系统级按键事件
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back does not close this screen. If a join is loading it is cancelled by setting the
            // flag, so a callback arriving later stops at startCallActivity.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                hideLoading();
                meetingCancelled = true;
            }
            // Launching the home screen sends the app to the background while this activity stays
            // alive.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            this.startActivity(intent);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The passcode and name read here are one-time hand-offs through PrefUtils. The passcode
        // is cleared at the end of this method.
        String pwd = PrefUtils.getString(ConnectActivity.this, "vcsmeeting263_passcode");
        String deviceName = PrefUtils.getString(ConnectActivity.this, "vcsmeeting263_name");
        String name = PrefUtils.getString(ConnectActivity.this, "device_name", "");
        // When no device name is stored, the hand-off name is copied in. It is displayed only on a
        // later resume, when it is read back as name.
        if (TextUtils.isEmpty(name)) {
            PrefUtils.putString(ConnectActivity.this, "device_name", deviceName);
        } else {
            showDeviceName(name);
        }
        // Still having no name sends the user to DeviceNameSetting, and the download-focus step is
        // skipped on this pass.
        if (TextUtils.isEmpty(PrefUtils.getString(ConnectActivity.this, "device_name", ""))) {
            Intent intent = new Intent(ConnectActivity.this, DeviceNameSetting.class);
            startActivity(intent);
        } else {
            if (downloadView != null && downloadView.getVisibility() == View.VISIBLE) {
                if (downloadView != null && downloadView.getVisibility() == View.VISIBLE) {
                    // Focus moves to the install button after 100 ms, once the resumed layout can
                    // take focus.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadView.findViewById(R.id.btn_install).requestFocus();
                            hideSoftKeyboardFocus();
                        }
                    }, 100);
                }
            }
        }
        // Rebinds the adapter to roomHistory so rooms added by PassCodeMsg while paused are shown.
        roomAdapter.updateData(roomHistory);
        roomAdapter.notifyDataSetChanged();
        if (!TextUtils.isEmpty(pwd)) {
            if (ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Auto-join happens only when permissions are granted and the privacy dialog is
                // not showing. In every other case the number is only put into the field.
                if (privacyDialog == null || !privacyDialog.isShowing()) {
                    roomEditText.setText(pwd);
                    joinRoom(pwd);
                } else {
                    roomEditText.setText(pwd);
                }
            } else {
                roomEditText.setText(pwd);
            }
            // Cleared so the same passcode is not joined again on the next resume.
            PrefUtils.putString(ConnectActivity.this, "vcsmeeting263_passcode", "");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result for another request code leaves the flag false. The first denied entry sets it
        // and stops the scan.
        permissionDenied = false;
        if (permissionRequestCode == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionDenied = true;
                    return;
                }
            }
        }
    }

    @Override
    public void dismissDialogs() {
        // Closes the password dialog and the second dialog if either is showing.
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }
        if (secondDialog != null && secondDialog.isShowing()) {
            secondDialog.dismiss();
        }
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each connectivity broadcast becomes a NetworkMsg posted on EventBus carrying the
            // current state, for other subscribers to act on.
            Logger.info(TAG, "onReceive: net work change connect status : " + NetworkUtils2.isNetworkConnected(context));
            NetworkMsg networkMsg;
            // Only a CONNECTIVITY_CHANGE broadcast with the network up counts as connected.
            // Everything else is reported as disconnected.
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") && NetworkUtils2.isNetworkConnected(context)) {
                networkMsg = new NetworkMsg();
                networkMsg.setNetConnected(true);
            } else {
                // Losing the network while the second dialog shows resets the wave image and warns
                // that speech needs a network.
                if (secondDialog != null && secondDialog.isShowing()) {
                    if (waveImageView != null) {
                        waveImageView.setImageResource(R.drawable.wave);
                    }
                    TipToast.make(ConnectActivity.this).show(R.string.speak_need_net);
                }
                networkMsg = new NetworkMsg();
                networkMsg.setNetConnected(false);
            }
            EventBus.getDefault().post(networkMsg);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ModifyDeviceNameMsg modifyDeviceNameMsg) {
        // Empty names are ignored, so the displayed name is never blanked by an event.
        if (!TextUtils.isEmpty(modifyDeviceNameMsg.getDeviceName())) {
            showDeviceName(modifyDeviceNameMsg.getDeviceName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PassCodeMsg passCodeMsg) {
        // Each non-empty passcode from the event moves to the front of history and is saved.
        if (!TextUtils.isEmpty(passCodeMsg.getPwd())) {
            addRoomHistory(passCodeMsg.getPwd());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DismissPinDialogMsg dismissPinDialogMsg) {
        // Despite the message type, this handler dismisses the update dialog.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    private Runnable emptyTask = new Runnable() {
        @Override
        public void run() {
        }
    };
    /**
     * Kept so onUpdateAvailable can tell whether an update dialog is already showing.
     */
    private Dialog updateDialog = null;

    /**
     * 启动会议
     */
    private void startCallActivity(String meetNumber, String pwd, String hostPin, String guestPin, String pinNumber,
                                   boolean commandLineRun, boolean loopback, boolean useValuesFromIntent, int runTime, boolean ifNeedPin) {
        // A join cancelled with the back key stops here, before any setting is read or any
        // activity starts.
        if (meetingCancelled) {
            Logger.error(TAG, "start meet is cancle");
            return;
        }
        // Records whether this call came from a command-line request. The only caller in this
        // class passes false, so this clears the flag.
        cmdLineRequested = commandLineRun;
        // Get VideoCall and call settings values.
        String roomId = meetNumber;
        if (loopback) {
            // Loopback replaces the room with a random number from 0 to 99999999, sent as a
            // decimal string.
            roomId = Integer.toString((new Random()).nextInt(100000000));
        }
        // videoCall值取决于用户的选择
        boolean videoCallEnabled = getBooleanSetting(
                R.string.pref_videocall_key, "org.appspot.apprtc.VIDEO_CALL", R.string.pref_videocall_default, useValuesFromIntent);
        // Use screencapture option.
        boolean useScreencapture = getBooleanSetting(
                R.string.pref_screencapture_key, "org.appspot.apprtc.SCREENCAPTURE", R.string.pref_screencapture_default, useValuesFromIntent);
        // Use Camera2 option.
        boolean useCamera2 = getBooleanSetting(
                R.string.pref_camera2_key, "org.appspot.apprtc.CAMERA2", R.string.pref_camera2_default, useValuesFromIntent);

        // == == VideoCaptureQuality参数
        // Get video resolution from settings.
        int videoWidth = 0;
        int videoHeight = 0;
        // Intent values are used only when they are non-zero. Otherwise the saved resolution is
        // read.
        if (useValuesFromIntent) {
            videoWidth = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", 0);
            videoHeight = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0);
        }
        if (videoWidth == 0 && videoHeight == 0) {
            String resolution = prefs.getString(resolutionKey, getString(R.string.pref_resolution_default));
            // Splits on runs of spaces and x, so "1280 x 720" gives 1280 and 720. A value that
            // does not yield exactly two parts leaves both at 0, and a non-numeric part resets
            // both to 0.
            String[] dimensions = resolution.split("[ x]+");
            if (dimensions.length == 2) {
                try {
                    videoWidth = Integer.parseInt(dimensions[0]);
                    videoHeight = Integer.parseInt(dimensions[1]);
                } catch (NumberFormatException e) {
                    videoWidth = 0;
                    videoHeight = 0;
                    Logger.error(TAG, "Wrong video resolution setting: " + resolution);
                }
            }
        }
        // Get camera fps from settings.
        int cameraFps = 0;
        if (useValuesFromIntent) {
            cameraFps = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_FPS", 0);
        }
        if (cameraFps == 0) {
            String fps = prefs.getString(fpsKey, getString(R.string.pref_fps_default));
            // The same split is used for fps: "30 fps" gives ["30","fps"] and so 30, while a
            // single token leaves the fps at 0.
            String[] fpsValues = fps.split("[ x]+");
            if (fpsValues.length == 2) {
                try {
                    cameraFps = Integer.parseInt(fpsValues[0]);
                } catch (NumberFormatException e) {
                    Logger.error(TAG, "Wrong camera fps setting: " + fps);
                }
            }
        }
        // Check capture quality slider flag.
        boolean captureQualitySlider = getBooleanSetting(
                R.string.pref_capturequalityslider_key, "org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER",
                R.string.pref_capturequalityslider_default, useValuesFromIntent);

        // = = = VideoMaxBitrate 最大码率
        int videoStartBitrate = 0;
        if (useValuesFromIntent) {
            videoStartBitrate = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_BITRATE", 0);
        }
        if (videoStartBitrate == 0) {
            String bitrateTypeDefault = getString(R.string.pref_maxvideobitrate_default);
            String bitrateType = prefs.getString(maxVideoBitrateKey, bitrateTypeDefault);
            // A mode equal to its default leaves the bitrate at 0. Any other mode reads the
            // numeric value preference.
            if (!bitrateType.equals(bitrateTypeDefault)) {
                String bitrateValue = prefs.getString(maxVideoBitrateValueKey, getString(R.string.pref_maxvideobitratevalue_default));
                videoStartBitrate = Integer.parseInt(bitrateValue);
            }
        }
        // Get video codec from settings.
        String videoCodec = getStringSetting(R.string.pref_videocodec_key, "org.appspot.apprtc.VIDEOCODEC", R.string.pref_videocodec_default, useValuesFromIntent);
        // Check HW codec flag.
        boolean hwCodec = getBooleanSetting(R.string.pref_hwcodec_key, "org.appspot.apprtc.HWCODEC", R.string.pref_hwcodec_default, useValuesFromIntent);
        // Check Capture to texture.
        boolean captureToTexture = getBooleanSetting(R.string.pref_capturetotexture_key, "org.appspot.apprtc.CAPTURETOTEXTURE", R.string.pref_capturetotexture_default, useValuesFromIntent);
        // Check FlexFEC.
        boolean flexfecEnabled = getBooleanSetting(R.string.pref_flexfec_key, "org.appspot.apprtc.FLEXFEC", R.string.pref_flexfec_default, useValuesFromIntent);
        // Check Disable Audio Processing flag.
        boolean noAudioProcessing = getBooleanSetting(R.string.pref_noaudioprocessing_key, "org.appspot.apprtc.NOAUDIOPROCESSING", R.string.pref_noaudioprocessing_default, useValuesFromIntent);
        // Check AEC dump flag.
        boolean aecDump = getBooleanSetting(R.string.pref_aecdump_key, "org.appspot.apprtc.AECDUMP", R.string.pref_aecdump_default, useValuesFromIntent);
        // Check Enable Save Input Audio To File flag.
        boolean saveInputAudioToFile = getBooleanSetting(R.string.pref_enable_save_input_audio_to_file_key, "org.appspot.apprtc.SAVE_INPUT_AUDIO_TO_FILE", R.string.pref_enable_save_input_audio_to_file_default, useValuesFromIntent);
        // Check OpenSL ES enabled flag.
        boolean useOpenSLES = getBooleanSetting(R.string.pref_opensles_key, "org.appspot.apprtc.OPENSLES", R.string.pref_opensles_default, useValuesFromIntent);
        // Check Disable built-in AEC flag.
        boolean disableBuiltInAEC = getBooleanSetting(R.string.pref_disable_built_in_aec_key, "org.appspot.apprtc.DISABLE_BUILT_IN_AEC", R.string.pref_disable_built_in_aec_default, useValuesFromIntent);
        // Check Disable built-in AGC flag.
        boolean disableBuiltInAGC = getBooleanSetting(R.string.pref_disable_built_in_agc_key, "org.appspot.apprtc.DISABLE_BUILT_IN_AGC", R.string.pref_disable_built_in_agc_default, useValuesFromIntent);
        // Check Disable built-in NS flag.
        boolean disableBuiltInNS = getBooleanSetting(R.string.pref_disable_built_in_ns_key, "org.appspot.apprtc.DISABLE_BUILT_IN_NS", R.string.pref_disable_built_in_ns_default, useValuesFromIntent);
        // Check Disable gain control
        boolean disableWebRtcAGCAndHPF = getBooleanSetting(
                R.string.pref_disable_webrtc_agc_and_hpf_key, "org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", R.string.pref_disable_webrtc_agc_and_hpf_default, useValuesFromIntent);

        // Get audio codec from settings.
        String audioCodec = getStringSetting(R.string.pref_audiocodec_key, "org.appspot.apprtc.AUDIOCODEC", R.string.pref_audiocodec_default, useValuesFromIntent);

        // = = == AudioStartBitrate 起始音频码率
        int audioStartBitrate = 0;
        if (useValuesFromIntent) {
            audioStartBitrate = getIntent().getIntExtra("org.appspot.apprtc.AUDIO_BITRATE", 0);
        }
        if (audioStartBitrate == 0) {
            String bitrateTypeDefault = getString(R.string.pref_startaudiobitrate_default);
            String bitrateType = prefs.getString(startAudioBitrateKey, bitrateTypeDefault);
            // The audio bitrate follows the same rule as the video bitrate: the default mode gives
            // 0, and any other mode reads the stored value.
            if (!bitrateType.equals(bitrateTypeDefault)) {
                String bitrateValue = prefs.getString(startAudioBitrateValueKey, getString(R.string.pref_startaudiobitratevalue_default));
                audioStartBitrate = Integer.parseInt(bitrateValue);
            }
        }

        // Get latency info.
        boolean displayHud = getBooleanSetting(R.string.pref_displayhud_key, "org.appspot.apprtc.DISPLAY_HUD", R.string.pref_displayhud_default, useValuesFromIntent);
        boolean tracing = getBooleanSetting(R.string.pref_tracing_key, "org.appspot.apprtc.TRACING", R.string.pref_tracing_default, useValuesFromIntent);

        // Check Enable RtcEventLog.
        boolean rtcEventLogEnabled = getBooleanSetting(R.string.pref_enable_rtceventlog_key, "org.appspot.apprtc.ENABLE_RTCEVENTLOG", R.string.pref_enable_rtceventlog_default, useValuesFromIntent);

        // Check Use Legacy Audio Device.
        boolean useLegacyAudioDevice = getBooleanSetting(R.string.pref_use_legacy_audio_device_key, "org.appspot.apprtc.USE_LEGACY_AUDIO_DEVICE", R.string.pref_use_legacy_audio_device_default, useValuesFromIntent);

        // Get datachannel options.
        boolean dataChannelEnabled = getBooleanSetting(R.string.pref_enable_datachannel_key, "org.appspot.apprtc.DATA_CHANNEL_ENABLED", R.string.pref_enable_datachannel_default, useValuesFromIntent);
        boolean ordered = getBooleanSetting(R.string.pref_ordered_key, "org.appspot.apprtc.ORDERED", R.string.pref_ordered_default, useValuesFromIntent);
        boolean negotiated = getBooleanSetting(R.string.pref_negotiated_key, "org.appspot.apprtc.NEGOTIATED", R.string.pref_negotiated_default, useValuesFromIntent);
        // These data-channel numbers come from string preferences through getIntSetting, so a bad
        // stored value falls back to the resource default.
        int maxRetrMs = getIntSetting(R.string.pref_max_retransmit_time_ms_key, "org.appspot.apprtc.MAX_RETRANSMITS_MS", R.string.pref_max_retransmit_time_ms_default, useValuesFromIntent);
        int maxRetr = getIntSetting(R.string.pref_max_retransmits_key, "org.appspot.apprtc.MAX_RETRANSMITS", R.string.pref_max_retransmits_default, useValuesFromIntent);
        int id = getIntSetting(R.string.pref_data_id_key, "org.appspot.apprtc.ID", R.string.pref_data_id_default, useValuesFromIntent);
        String protocol = getStringSetting(R.string.pref_data_protocol_key, "org.appspot.apprtc.PROTOCOL", R.string.pref_data_protocol_default, useValuesFromIntent);

        // Start call activity.设置业务参数
        Intent intent = new Intent(ConnectActivity.this, CallActivity.class);
        // ROOMID receives the meetNumber parameter or the random loopback room, and ROOMPIN
        // receives the pwd parameter.
        intent.putExtra("org.appspot.apprtc.ROOMID", roomId);
        intent.putExtra("org.appspot.apprtc.ROOMPIN", pwd);
        intent.putExtra("host_pin", hostPin);
        intent.putExtra("guest_pin", guestPin);
        intent.putExtra("org.appspot.apprtc.IF_NEED_PIN", ifNeedPin);
        intent.putExtra("pin_code", pinNumber);
        intent.putExtra("org.appspot.apprtc.LOOPBACK", loopback);
        intent.putExtra("org.appspot.apprtc.VIDEO_CALL", videoCallEnabled);
        intent.putExtra("org.appspot.apprtc.SCREENCAPTURE", useScreencapture);
        intent.putExtra("org.appspot.apprtc.CAMERA2", useCamera2);

        intent.putExtra("org.appspot.apprtc.VIDEO_WIDTH", videoWidth);
        intent.putExtra("org.appspot.apprtc.VIDEO_HEIGHT", videoHeight);
        intent.putExtra("org.appspot.apprtc.VIDEO_FPS", cameraFps);
        intent.putExtra("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", captureQualitySlider);
        intent.putExtra("org.appspot.apprtc.VIDEO_BITRATE", videoStartBitrate);
        intent.putExtra("org.appspot.apprtc.VIDEOCODEC", videoCodec);
        intent.putExtra("org.appspot.apprtc.HWCODEC", hwCodec);
        intent.putExtra("org.appspot.apprtc.CAPTURETOTEXTURE", captureToTexture);
        intent.putExtra("org.appspot.apprtc.FLEXFEC", flexfecEnabled);
        intent.putExtra("org.appspot.apprtc.NOAUDIOPROCESSING", noAudioProcessing);
        intent.putExtra("org.appspot.apprtc.AECDUMP", aecDump);
        intent.putExtra("org.appspot.apprtc.SAVE_INPUT_AUDIO_TO_FILE", saveInputAudioToFile);
        intent.putExtra("org.appspot.apprtc.OPENSLES", useOpenSLES);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AEC", disableBuiltInAEC);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AGC", disableBuiltInAGC);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_NS", disableBuiltInNS);
        intent.putExtra("org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", disableWebRtcAGCAndHPF);
        intent.putExtra("org.appspot.apprtc.AUDIO_BITRATE", audioStartBitrate);
        intent.putExtra("org.appspot.apprtc.AUDIOCODEC", audioCodec);
        intent.putExtra("org.appspot.apprtc.DISPLAY_HUD", displayHud);
        intent.putExtra("org.appspot.apprtc.TRACING", tracing);
        intent.putExtra("org.appspot.apprtc.ENABLE_RTCEVENTLOG", rtcEventLogEnabled);
        intent.putExtra("org.appspot.apprtc.CMDLINE", commandLineRun);
        intent.putExtra("org.appspot.apprtc.RUNTIME", runTime);
        intent.putExtra("org.appspot.apprtc.USE_LEGACY_AUDIO_DEVICE", useLegacyAudioDevice);

        intent.putExtra("org.appspot.apprtc.DATA_CHANNEL_ENABLED", dataChannelEnabled);
        // The detailed data-channel options are added only when the channel is enabled. Otherwise
        // only the enabled flag is sent.
        if (dataChannelEnabled) {
            intent.putExtra("org.appspot.apprtc.ORDERED", ordered);
            intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS_MS", maxRetrMs);
            intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS", maxRetr);
            intent.putExtra("org.appspot.apprtc.PROTOCOL", protocol);
            intent.putExtra("org.appspot.apprtc.NEGOTIATED", negotiated);
            intent.putExtra("org.appspot.apprtc.ID", id);
        }

        if (useValuesFromIntent) {
            // These file-related extras exist only in intent mode and are copied across only when
            // the launching intent carries them.
            if (getIntent().hasExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA")) {
                String videoFileAsCamera = getIntent().getStringExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA");
                intent.putExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA", videoFileAsCamera);
            }

            if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE")) {
                String saveRemoteVideoToFile = getIntent().getStringExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE");
                intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE", saveRemoteVideoToFile);
            }

            if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH")) {
                int videoOutWidth = getIntent().getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", 0);
                intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", videoOutWidth);
            }

            if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT")) {
                int videoOutHeight = getIntent().getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", 0);
                intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", videoOutHeight);
            }
        }
        // The result comes back under CALL_REQUEST, which onActivityResult accepts without acting
        // on it.
        startActivityForResult(intent, CALL_REQUEST);//启动相关页面
    }

    /************************************************************************
     * 语音转写
     **********************************************************************/
    private SpeechRecognizer speechRecognizer;

    /**
     * Recognition callbacks: the wave image follows speech start and end, results are turned into
     * digits in speechTargetView, and errors become toasts.
     */
    private RecognizerListener speechRecognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] bytes) {
        }

        @Override
        public void onBeginOfSpeech() {
            // 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
            Log.d(TAG, "Start Speaking...");
            if (waveImageView != null) {
                // The animated wave shows while the recorder is listening. onEndOfSpeech and
                // onError switch back to the static one.
                waveImageView.setImageResource(R.drawable.waveview);
            }
        }

        @Override
        public void onEndOfSpeech() {
            // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            Log.d(TAG, "Speaking finish...");
            if (waveImageView != null) {
                waveImageView.setImageResource(R.drawable.wave);
            }
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            Logger.info(TAG, results.getResultString() + "onResult执行...");
            if (resultFormat.equals("json")) {
                // Each result carries a segment number in sn. A result that is not valid JSON is
                // still stored under a null key, and a missing sn gives an empty-string key.
                String text = SpeechJsonParser.parseResult(results.getResultString());
                String sn = null;
                // 读取json结果中的sn字段
                try {
                    JSONObject resultJson = new JSONObject(results.getResultString());
                    sn = resultJson.optString("sn");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                recognizedParts.put(sn, text);

                // Every part received so far is joined in order, so the field always shows the
                // whole accumulated text and not only the latest piece.
                recognizedText = new StringBuffer();
                Iterator<String> iter = recognizedParts.keySet().iterator();
                while (iter.hasNext()) {
                    recognizedText.append(recognizedParts.get(iter.next()));
                }
                Log.d(TAG, recognizedText.toString());

                // Everything except digits and parenthesis characters is removed; for example "123
                // 456。" becomes "123456". When nothing is left, the can't-recognize toast shows
                // instead.
                recognizedDigits = recognizedText.toString().replaceAll("[^(0-9)]", "");

                if (!TextUtils.isEmpty(recognizedDigits)) {
                    speechTargetView.setText(recognizedDigits);
                    // Puts the cursor at the end of the digits, or at position 20 when they are
                    // longer than that.
                    speechTargetView.setSelection(recognizedDigits.length() > 20 ? 20 : recognizedDigits.length());
                } else {
                    TipToast.make(ConnectActivity.this).show(getResources().getString(R.string.can_not_recongize));
                }
                Log.d(TAG, recognizedDigits);

            }


        }

        @Override
        public void onError(SpeechError error) {
            Logger.info(TAG, "onError:onError...error.getPlainDescription(true):" + error.getPlainDescription(true) + ",error.getErrorCode():" + error.getErrorCode());
            // Every error resets the wave image. Codes not listed below get no toast.
            if (waveImageView != null) {
                waveImageView.setImageResource(R.drawable.wave);
            }
            // Each listed SDK error code maps to a toast: one code for checking the device, one
            // for unrecognizable speech, and the rest for needing a network.
            if (20006 == error.getErrorCode()) {
                TipToast.make(ConnectActivity.this).show(R.string.check_device);
            }
            if (10118 == error.getErrorCode()) {
                TipToast.make(ConnectActivity.this).show(R.string.unrecognizable);
            }
            if (10201 == error.getErrorCode() || 10202 == error.getErrorCode() || 10204 == error.getErrorCode() || 12404 == error.getErrorCode()) {
                TipToast.make(ConnectActivity.this).show(R.string.speak_need_net);
            }
            if (10205 == error.getErrorCode()) {
                TipToast.make(ConnectActivity.this).show(R.string.speak_need_net);
            }
            if (10114 == error.getErrorCode()) {
                TipToast.make(ConnectActivity.this).show(R.string.speak_need_net);
            }
            if (20001 == error.getErrorCode() || 20002 == error.getErrorCode() || 20003 == error.getErrorCode()) {
                TipToast.make(ConnectActivity.this).show(R.string.speak_need_net);
            }

        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle params) {
        }
    };

    /**
     * Assigned in onCreate and paired with historyIcon by the focus animations.
     */
    private TextView historyText;
}
