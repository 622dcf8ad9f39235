/*
 * Keeps a device account logged in to the conference server. onStartCommand reads the stored
 * credentials, builds the basic-style authorization value and asks TokenManager for a token. On
 * success the service sets ApiClient.loggedIn, starts a refresh and opens a SipClient registration
 * event stream with the token. When credentials are present, each refresh success stores the new
 * token and schedules the next refresh 60 seconds later, and any request or refresh failure
 * retries a full request after 4 seconds. Setting MeetApplication.logoutState to 1 makes the next
 * refresh run drop SIP and post message 1, which stops the service.
 */
package com.calvovex.videoconference.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.calvovex.videoconference.MeetApplication;
import com.calvovex.videoconference.bean.AttendeeBean;
import com.calvovex.videoconference.bean.Presenter;
import com.calvovex.videoconference.sip.SipClient;
import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.util.Logger;
import com.calvovex.videoconference.util.PrefUtils;
import com.calvovex.videoconference.util.TokenManager;

/**
 * Token生产与生命周期循环维护
 */
public class TokenService extends Service implements SipClient.Listener, TokenManager.TokenCallback {
    /**
     * Message 1 ends the service: it stops itself, resets logoutState to -1 and marks the client
     * as logged out.
     */
    private Handler handler = new Handler(){
        // Because the handler is built without a Looper argument, it uses the looper of the thread
        // that constructs the service, and both runnables run there.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    stopSelf();
                    MeetApplication.logoutState = -1;
                    ApiClient.loggedIn = false;
                    Logger.logMessage("service is killed");
                    break;
            }
        }
    };
    /**
     * Set only by the one-argument constructor. It is passed to TokenManager by
     * onRequestTokenSuccess and both tasks, instead of getApplicationContext().
     */
    private Context context;
    private String  password;
    /**
     * Loaded from preferences on each start and replaced by every refreshed token;
     * refreshTokenTask sends this value.
     */
    private String  token;
    private String  userName;
    /**
     * Rebuilt from userName and password in onStartCommand and requestTokenTask; the refresh path
     * reuses it as is.
     */
    private String  authorization;
    private SipClient sipClient;
    private String accountName;
    /**
     * Created in onCreate with this service as both context and callback, so every token result
     * arrives at the callbacks below.
     */
    private TokenManager tokenRequester;

    public TokenService(Context applicationContext) {
        this.context = applicationContext;
    }

    public TokenService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("TokenService", "TokenService:TokenService:onCreate");
        tokenRequester = new TokenManager(this,this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("TokenService", "TokenService:TokenService:onStartCommand" + startId);
        accountName = PrefUtils.getString(getApplicationContext(), "device_account");
        userName = PrefUtils.getString(getApplicationContext(), "device_username");
        password = PrefUtils.getString(getApplicationContext(), "device_pw");
        token = PrefUtils.getString(getApplicationContext(), "token");
        // NO_WRAP keeps long credentials on one line. For example, "u:p" gives
        // "x-pexip-basic dTpw".
        authorization = "x-pexip-basic " + Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP);
        // The account, user name and password must all be non-empty; otherwise no token is
        // requested, and the service stays idle until it is started again.
        if ( !TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)){
            tokenRequester.requestToken(getApplicationContext(),accountName,authorization);
            Logger.log("TokenService","TokenService:Login sip request token:onStartCommand" + "mAccount" + accountName);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d("TokenService", "TokenService:TokenService:onStart");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MeetApplication.logoutState = -1;
        // Removes any pending retry or refresh posts, so neither runnable fires after the service
        // is gone.
        handler.removeCallbacks(refreshTokenTask);
        handler.removeCallbacks(requestTokenTask);
        Logger.log("TokenService","TokenService:TokenService:onDestroy");
        if (sipClient != null) {
            sipClient.disconnect();
            sipClient = null;
        }
    }



    /**
     * Any previous SipClient is disconnected first, so only this service's newest registration
     * stream stays open.
     */
    private void startRegistration(String url) {
        if (sipClient != null){
            sipClient.disconnect();
        }
        sipClient = new SipClient(url, this);
        sipClient.connect();
    }

    @Override
    public void onRequestTokenSuccess(String token) {
        Logger.log("TokenService","TokenService:Login sip request token:requestTokenSuccess111");
        ApiClient.loggedIn = true;
        if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            // The token parameter shadows the field, so the field keeps its stored value until the
            // first refresh succeeds. This refresh uses the token just received and, on success,
            // starts the 60-second cycle.
            tokenRequester.refreshToken(context,accountName,authorization,token);
        }
        // For example, baseUrl B, account a and token t give
        // B/api/client/v2/registrations/a/events?token=t. The SIP client is opened even when the
        // credential check above fails.
        startRegistration(ApiClient.baseUrl + "/api/client/v2/registrations/" + accountName + "/events?token=" + token);
    }

    @Override
    public void onTokenReceived(String mAccount, String token) {

    }

    @Override
    public void onAttendeeChanged(AttendeeBean newAttendeeBean) {

    }

    @Override
    public void onPresenterChanged(Presenter presenter) {

    }

    @Override
    public void onRequestTokenFailed(String msg){
        Logger.log("TokenService","TokenService:Login sip request token:requestTokenFailed" + msg);
        ApiClient.loggedIn = false;
        // A full request is retried after 4 seconds. Each further failure posts another retry, so
        // retries continue until a request succeeds or onDestroy removes the task.
        handler.postDelayed(requestTokenTask,4000);
    }

    @Override
    public void onTokenRejected(String mAccount, String token) {

    }

    @Override
    public void onRefreshTokenSuccess(String token, String newToken, String expiryTime) {
        Logger.log("TokenService","TokenService:Login sip refresh token:refreshTokenSuccess" + "mAccount:" + accountName);
        ApiClient.loggedIn = true;
        this.token = newToken;
        // The credentials are re-read and written back unchanged; only the token key receives a
        // new value.
        accountName = PrefUtils.getString(getApplicationContext(), "device_account");
        userName = PrefUtils.getString(getApplicationContext(), "device_username");
        password = PrefUtils.getString(getApplicationContext(), "device_pw");
        PrefUtils.putString(getApplicationContext(),"device_account",accountName);
        PrefUtils.putString(getApplicationContext(),"device_username",userName);
        PrefUtils.putString(getApplicationContext(),"device_pw",password);
        PrefUtils.putString(getApplicationContext(),"token",newToken);
        if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            // The next run refreshes this.token, which is now the new token; with empty
            // credentials the loop ends here.
            handler.postDelayed(refreshTokenTask, 60000);
        }
    }

    @Override
    public void onTokenStatus(String mAccount, String token, String newToken, String expiryTime,String statusMessage) {

    }

    @Override
    public void onRefreshTokenFailed(String errorMessage){
        Logger.log("TokenService","TokenService:Login sip refresh mToken:refreshTokenFailed" + errorMessage);
        ApiClient.loggedIn = false;
        // A failed refresh falls back to a full token request instead of another refresh.
        handler.postDelayed(requestTokenTask,4000);
    }

    @Override
    public void onNotLoggedIn(String msg){
        ApiClient.loggedIn = false;
        // The stored token is cleared and no retry is scheduled.
        PrefUtils.putString(getApplicationContext(), "token", "");
    }

    @Override
    public void onNoNetwork() {
        ApiClient.loggedIn = false;
        PrefUtils.putString(getApplicationContext(), "token", "");
    }

    @Override
    public void onTokenReleased() {

    }

    /**
     * The credentials are re-read on each run, so any value stored since the last attempt is used;
     * unlike onStartCommand, this task does not check them for emptiness.
     */
    private Runnable requestTokenTask = new Runnable(){

        @Override
        public void run() {
            accountName = PrefUtils.getString(getApplicationContext(), "device_account");
            userName = PrefUtils.getString(getApplicationContext(), "device_username");
            password = PrefUtils.getString(getApplicationContext(), "device_pw");
            authorization = "x-pexip-basic " + Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP);
            tokenRequester.requestToken(context,accountName,authorization);
        }
    };

    private Runnable refreshTokenTask = new Runnable() {
        @Override
        public void run() {
            // logoutState 1 ends the refresh loop: the SIP client is dropped, pending refreshes
            // are removed and message 1 stops the service.
            if (MeetApplication.logoutState == 1){
                if(sipClient != null) {
                    sipClient.disconnect();
                    sipClient = null;
                }
                handler.removeCallbacks(refreshTokenTask);
                handler.sendEmptyMessage(1);
                return;
            }
            // Refreshes with the current token; the result either schedules the next run or falls
            // back to requestTokenTask.
            tokenRequester.refreshToken(context,accountName,authorization,token);
        }
    };
}
