/*
 * Drives the device account sign-in screen, which runs in two modes chosen by the "from_setting"
 * intent extra: a first-run flow that moves on to ConnectActivity, and a settings flow that
 * switches between a login form and a logged-in summary panel. A login click validates the three
 * fields, builds an auth header and asks TokenManager for a token. This activity is the
 * TokenCallback, so token results come back into its callback methods. A granted token persists
 * the credentials, then a SIP info lookup stores a device name, posts it over EventBus and calls
 * navigateNext. Login state is shared through the static ApiClient.loggedIn flag and the
 * "device_*" and "token" preferences.
 */
package com.calvovex.videoconference.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.widget.DialogUtil;
import com.mobile.widget.TipToast;
import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.ConnectActivity;
import com.calvovex.videoconference.MeetApplication;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.bean.ModifyDeviceNameMsg;
import com.calvovex.videoconference.bean.SipInfoBean;
import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.api.callback.ApiCallback;
import com.calvovex.videoconference.util.Logger;
import com.calvovex.videoconference.util.NetworkUtils2;
import com.calvovex.videoconference.util.PrefUtils;
import com.calvovex.videoconference.util.ServiceChecker;
import com.calvovex.videoconference.util.TokenManager;
import com.calvovex.videoconference.service.TokenService;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own click, focus and token listener, so the two form buttons, the three input fields
 * and the TokenManager all report back into this one instance.
 */
public class LoginSipAccountActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, TokenManager.TokenCallback{

    private Button loginButton;
    private Button skipButton;
    private Dialog progressDialog;
    private LinearLayout loginLayout;
    private RelativeLayout unloginLayout;
    private TextView nameText;
    private TextView accountText;
    private Button logoutButton;
    private EditText accountEdit;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private FinishReceiver exitReceiver;
    /**
     * Set once in onCreate from the intent; the skip branch of onClick, onResume, onKeyDown and
     * navigateNext all branch on it.
     */
    private boolean fromSetting;
    private Button modifyButton;
    private View loginView;
    private String token;
    /**
     * These hold the values read by submitLogin; onRequestTokenSuccess persists them and
     * navigateNext displays account and username, so they must be filled before a token request
     * goes out.
     */
    private String username;
    private String account;
    private String password;
    private String authHeader;
    private TokenManager tokenManager;
    private Handler handler = new Handler();

    /**
     * Switches from the logged-in panel back to the form. It prefills only when all three saved
     * values are non-empty, so a partial set leaves the fields as they were.
     */
    private View.OnClickListener modifyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loginLayout.setVisibility(View.VISIBLE);
            unloginLayout.setVisibility(View.INVISIBLE);
            if (!TextUtils.isEmpty(PrefUtils.getString(LoginSipAccountActivity.this, "device_account")) &&
                    !TextUtils.isEmpty(PrefUtils.getString(LoginSipAccountActivity.this, "device_username")) &&
                    !TextUtils.isEmpty(PrefUtils.getString(LoginSipAccountActivity.this, "device_pw"))) {
                accountEdit.setText(PrefUtils.getString(LoginSipAccountActivity.this, "device_account"));
                usernameEdit.setText(PrefUtils.getString(LoginSipAccountActivity.this, "device_username"));
                passwordEdit.setText(PrefUtils.getString(LoginSipAccountActivity.this, "device_pw"));
            }
        }
    };

    /**
     * Releases the token using the saved account and token, not the field values, which can be
     * blank when the screen was reopened. Shared state is set to logged out and the screen
     * finishes right after the request, rather than in the release callbacks.
     */
    private View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tokenManager.releaseToken(LoginSipAccountActivity.this, PrefUtils.getString(getApplicationContext(), "device_account"), PrefUtils.getString(LoginSipAccountActivity.this, "token"));
            MeetApplication.logoutState = 1;
            ApiClient.loggedIn = false;
            TipToast.getInstance(LoginSipAccountActivity.this).showRes(R.string.out_login_success);
            Logger.logMessage(PrefUtils.getString(getApplicationContext(), "device_account") + "login out... ");
            finish();
        }
    };

    /**
     * Both outcomes end the same way: close the dialog, store a name under "device_name", set
     * "device_name_enable" to false, post a ModifyDeviceNameMsg with canModify false, then call
     * navigateNext. They differ only in where the name comes from.
     */
    private void loadSipInfo(final String account) {
        ApiClient.getInstance(LoginSipAccountActivity.this).getSipInfo(account, new ApiCallback<SipInfoBean>() {
            @Override
            public void onSuccess(SipInfoBean model) {

                dismissLoginDialog();
                TipToast.getInstance(LoginSipAccountActivity.this).showRes(R.string.sip_success_tip);
                Logger.log(TAG, TAG + ":Login sip getSipInfo :onSuccess");
                // On success the name comes from the server's SIP data.
                String name = model.getData().getName();
                PrefUtils.putString(LoginSipAccountActivity.this, "device_name", name);
                PrefUtils.putBoolean(LoginSipAccountActivity.this,"device_name_enable",false);//登录
                ModifyDeviceNameMsg msg = new ModifyDeviceNameMsg();
                msg.setDeviceName(name);
                msg.setCanModify(false);
                EventBus.getDefault().post(msg);
                navigateNext();
            }

            @Override
            public void onError(String msg) {
                dismissLoginDialog();
                TipToast.getInstance(LoginSipAccountActivity.this).showRes(R.string.sip_success_tip);
                Logger.log(TAG, TAG + ":Login sip getSipInfo :onError" + msg);
                // On error the account field, which submitLogin set and which equals the argument
                // passed in, is used as the device name.
                PrefUtils.putString(LoginSipAccountActivity.this, "device_name", LoginSipAccountActivity.this.account);
                PrefUtils.putBoolean(LoginSipAccountActivity.this,"device_name_enable",false);//登录失败后默认为false，不能更改名称
                ModifyDeviceNameMsg deviceNameMsg = new ModifyDeviceNameMsg();
                deviceNameMsg.setDeviceName(LoginSipAccountActivity.this.account);
                deviceNameMsg.setCanModify(false);
                EventBus.getDefault().post(deviceNameMsg);
                navigateNext();
            }
        });
    }
    /**
     * Copies the three fields into the shared fields first so the token callbacks can persist
     * them. It stops at the first empty field with a toast. Raw length is checked, so
     * whitespace-only text passes here.
     */
    private void submitLogin() {
        account = accountEdit.getText().toString();
        username = usernameEdit.getText().toString();
        password = passwordEdit.getText().toString();

        if (account.length() == 0) {
            TipToast.getInstance(this).showText("请输入设备账号");
            return;
        }

        if (username.length() == 0) {
            TipToast.getInstance(this).showText("请输入设备激活名");
            return;
        }

        if (password.length() == 0) {
            TipToast.getInstance(this).showText("请输入设备激活密码");
            return;
        }

        // The header is a fixed scheme word followed by Base64 of username:password with NO_WRAP,
        // so no line break is inserted; for example username u and password p give "u:p", which
        // encodes to "dTpw".
        authHeader = "x-pexip-basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
        // The dialog is raised before the request so it already exists when a token callback calls
        // dismissLoginDialog.
        showLoginDialog();
        tokenManager.requestToken(LoginSipAccountActivity.this, account, authHeader);
    }

    private void dismissLoginDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Any dialog still showing is dismissed before the reference is overwritten, because once
     * replaced, dismissLoginDialog could no longer reach it.
     */
    private void showLoginDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = DialogUtil.createProgressDialog(this, getString(R.string.logining_sip), false);
    }

    @Override
    public void onRequestTokenSuccess(String newToken) {
        PrefUtils.putString(this, "device_account", account);
        PrefUtils.putString(this, "device_username", username);
        PrefUtils.putString(this, "device_pw", password);
        PrefUtils.putString(this, "token", newToken);
        Logger.log("requestTokenSuccess11", TAG + ":Login sip request token:requestTokenSuccessaccount:" + account);
        loadSipInfo(account);
        ApiClient.loggedIn = true;
    }

    @Override
    public void onRefreshTokenSuccess(String account, String authHeader, String newToken) {
        Logger.log(TAG, TAG + ":Login sip refresh token:refreshTokenSuccess");
        ApiClient.loggedIn = true;
    }

    @Override
    public void onRequestTokenFailed(String error) {
        Logger.log(TAG, TAG + ":Login sip request token:requestTokenFailed" + error);
        ApiClient.loggedIn = false;
        TipToast.getInstance(this).showRes(R.string.sip_failed_tip);
        dismissLoginDialog();
    }

    @Override
    public void onRefreshTokenFailed(String error) {
        Logger.log(TAG, TAG + ":Login sip refresh token:refreshTokenFailed" + error);
        ApiClient.loggedIn = false;
        accountEdit.setText("");
        passwordEdit.setText("");
        usernameEdit.setText("");
    }

    @Override
    public void onReleaseTokenFailed(String error) {
        Logger.log(TAG, TAG + ":Login sip logout :releaseTokenFailedaccount:" + account + "token" + token);
        PrefUtils.putString(this, "token", "");
        loginLayout.setVisibility(View.VISIBLE);
        unloginLayout.setVisibility(View.INVISIBLE);
        ApiClient.loggedIn = false;
        accountEdit.setText("");
        passwordEdit.setText("");
        usernameEdit.setText("");
    }

    @Override
    public void onReleaseTokenSuccess() {
        Logger.log(TAG, TAG + ":Login sip logout :releaseTokenSuccessaccount:" + account + " token:" + token);
        PrefUtils.putString(this, "token", "");
        loginLayout.setVisibility(View.VISIBLE);
        unloginLayout.setVisibility(View.INVISIBLE);
        accountEdit.setText("");
        passwordEdit.setText("");
        usernameEdit.setText("");
        ApiClient.loggedIn = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        tokenManager = new TokenManager(this, this);
        fromSetting = getIntent().getBooleanExtra("from_setting", false);
        loginView = findViewById(R.id.login_view);
        loginLayout = (LinearLayout) findViewById(R.id.ll_login);
        unloginLayout = (RelativeLayout) findViewById(R.id.rl_un_login);

        loginButton = (Button) findViewById(R.id.btn_login);
        skipButton = (Button) findViewById(R.id.btn_skip);

        modifyButton = (Button) findViewById(R.id.btn_modify);
        modifyButton.setOnClickListener(modifyListener);
        logoutButton = (Button) findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(logoutListener);

        accountEdit = (EditText) this.findViewById(R.id.et_account);
        usernameEdit = (EditText) this.findViewById(R.id.et_name);
        passwordEdit = (EditText) this.findViewById(R.id.et_pw);
        nameText = (TextView) findViewById(R.id.tv_name);
        accountText = (TextView) findViewById(R.id.tv_account);

        loginButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        accountEdit.setOnFocusChangeListener(this);
        usernameEdit.setOnFocusChangeListener(this);
        passwordEdit.setOnFocusChangeListener(this);
        String preAccount = PrefUtils.getStringOrDefault(LoginSipAccountActivity.this, "device_account","");  //二次进入时拿到账号
        if (!TextUtils.isEmpty(preAccount)) {
        }
        accountEdit.setText(PrefUtils.getStringOrDefault(LoginSipAccountActivity.this, "device_account",""));
        // Any broadcast with this action closes the screen. The matching unregisterReceiver in
        // onDestroy must stay paired with this registration, or the receiver outlives the
        // activity.
        exitReceiver = new FinishReceiver();
        IntentFilter filter = new IntentFilter("android.intent.action.finish");
        this.registerReceiver(exitReceiver, filter);
    }
    /**
     * A non-static inner class, so finish() acts on the enclosing activity.
     */
    public class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        this.unregisterReceiver(exitReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_skip:
                if (fromSetting) {
                    if (ApiClient.loggedIn) { //代表已经登录
                        loginLayout.setVisibility(View.INVISIBLE);
                        unloginLayout.setVisibility(View.VISIBLE);
                    } else {
                        finish();
                    }
                } else {
                    ModifyDeviceNameMsg msg = new ModifyDeviceNameMsg();
                    PrefUtils.putBoolean(LoginSipAccountActivity.this,"device_name_enable",true);//跳过
                    msg.setCanModify(true);
                    EventBus.getDefault().post(msg);
                    startActivity(new Intent(this, DeviceNameSetting.class));
                }
                break;
            case R.id.btn_login:
                if (NetworkUtils2.isNetworkAvailable(this)) {
                    submitLogin();
                } else {
                    TipToast.getInstance(this).showRes(R.string.login_sip_error);
                }
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            EditText et = (EditText)v;
            if (TextUtils.isEmpty(et.getText().toString().trim())) {
                if (v.getId() == R.id.et_account) {
                    TipToast.getInstance(this).showRes(R.string.input_account);
                } else if (v.getId() == R.id.et_name) {
                    TipToast.getInstance(this).showRes(R.string.input_name);
                } else if (v.getId() == R.id.et_pw) {
                    TipToast.getInstance(this).showRes(R.string.input_pw);
                }
                return;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(!fromSetting&&keyCode == KeyEvent.KEYCODE_HOME){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * First-run mode marks "from_login" as "1" for the next screen and finishes, so Back does not
     * return to the form. Settings mode shows the summary with this attempt's account and
     * username, then starts TokenService unless ServiceChecker reports it running.
     */
    public void navigateNext() {
        if (!fromSetting) {
            Intent intent = new Intent(this, ConnectActivity.class);
            PrefUtils.putString(this, "from_login", "1");
            startActivity(intent);
            finish();
        } else {
            loginLayout.setVisibility(View.INVISIBLE);
            unloginLayout.setVisibility(View.VISIBLE);
            accountText.setText(String.format(getString(R.string.device_account), account));
            nameText.setText(String.format(getString(R.string.devices_name), username));

            // The lookup is by class-name string, which has to match TokenService's full name or
            // the service could be started twice.
            boolean isWork = ServiceChecker.isServiceRunning(this,"com.calvovex.videoconference.service.TokenService");
            if(isWork){
                Log.d(TAG,TAG+":Login sip loginActivity startservice is running return ");
                return;//若已经开启服务则返回
            }
            Log.d(TAG,TAG+":Login sip loginActivity startservice");
            Intent serviceIntent = new Intent(this, TokenService.class);
            startService(serviceIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fromSetting) {
            if (ApiClient.loggedIn) {
                skipButton.setText(getString(R.string.cancle));
                loginLayout.setVisibility(View.INVISIBLE);
                unloginLayout.setVisibility(View.VISIBLE);
                accountText.setText(String.format(getString(R.string.device_account), PrefUtils.getString(this, "device_account")));
                nameText.setText(String.format(getString(R.string.devices_name), PrefUtils.getString(this, "device_username")));
            } else {
                skipButton.setText(getString(R.string.cancle));
            }
            loginView.setVisibility(View.VISIBLE);
        } else {
            loginView.setVisibility(View.INVISIBLE);
            loginLayout.setVisibility(View.VISIBLE);
            unloginLayout.setVisibility(View.INVISIBLE);
        }
    }
}
