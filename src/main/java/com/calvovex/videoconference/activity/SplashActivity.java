/*
 * Shows a full-screen splash, hands any launch-link data to the connect screen, then closes
 * itself. When the activity is started with a data URI, its "passcode" and "name" query parameters
 * are kept in fields. After 500 ms, a main-thread Runnable writes both fields to PrefUtils and
 * starts ConnectActivity. The splash then finishes, so it is not on the back stack.
 */
package com.calvovex.videoconference.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.ConnectActivity;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.util.PrefUtils;

public class SplashActivity extends BaseActivity {
    private String passcode;
    private String userName;

    private void applyImmersiveMode() {
        // Platform levels above Honeycomb and below KitKat get one system-UI flag value, and
        // KitKat and later get another. Honeycomb and earlier keep the default.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(8);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(4614);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView. Android throws if a window
        // feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        applyImmersiveMode();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        Uri uri = getIntent().getData();
        // A normal launch from the launcher has no data URI, so both fields stay null.
        if(uri != null) {
            passcode = uri.getQueryParameter("passcode");
            userName = uri.getQueryParameter("name");
            // the passcode itself is never written to the log
            Log.d("SplashActivity", "passcode:" + (passcode == null ? null : "***") + "name:" + userName);
        }
        // The Handler is created on the main thread, so the Runnable runs on the main looper after
        // about 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, ConnectActivity.class);
                // Both keys are written on every launch. This includes launches without a URI,
                // where the fields are still null, so ConnectActivity reads them from preferences
                // rather than from the Intent.
                PrefUtils.putString(SplashActivity.this, "vcsmeeting263_passcode", SplashActivity.this.passcode);
                PrefUtils.putString(SplashActivity.this, "vcsmeeting263_name", SplashActivity.this.userName);
                SplashActivity.this.startActivity(intent);
                SplashActivity.this.finish();
            }
        }, 500);
    }
}
