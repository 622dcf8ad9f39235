/*
 * Asks for the password of the Wi-Fi network named in the "wifi_ssid" extra and returns it as the
 * "wifi_pwd" extra with RESULT_OK. Empty input shows a toast and keeps the screen open. The
 * keyboard Go action runs the same check, and a checkbox toggles whether the password is shown.
 */
package com.calvovex.videoconference.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovex.videoconference.R;
import com.calvovex.videoconference.BaseActivity;

public class InputWifiPwdActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_wifi_pwd_layout);

        String ssid = getIntent().getStringExtra("wifi_ssid");
        // Long names are cut for display: a 25-character SSID keeps its first 20 characters plus
        // "...", so 23 characters appear. A missing extra reaches format as null.
        if(ssid != null && ssid.length() > 20){
            ssid = ssid.substring(0, 20)+"...";
        }

        TextView textView =(TextView)findViewById(R.id.txt_input_wifi_pwd);
        textView.setText(String.format(getString(R.string.connecting_wifi), ssid));

        Button nextBtn = (Button)findViewById(R.id.btn_next);
        EditText wifiPwd = (EditText)findViewById(R.id.edit_wifi_pwd);

        nextBtn.setOnClickListener(v -> {
            String pwd = wifiPwd.getText().toString().trim();
            // Trimmed first, so a password of only spaces counts as empty, and surrounding spaces
            // are never returned.
            if(pwd.length()>0) {
                Intent intent = new Intent();
                intent.putExtra("wifi_pwd", pwd);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }else{
                showToast(R.string.please_input_pwd);
            }
        });

        wifiPwd.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                nextBtn.performClick();
                return true;
            }
            return false;
        });

        ((CheckBox)findViewById(R.id.checkbox_wifi)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            wifiPwd.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        });

    }
}
