/*
 * Lets the user pick the meeting video definition: 480, 720 or 1080. The saved "meet_definition"
 * preference, defaulting to DeviceList.getDefaultDefinitionH(), marks the current button on open.
 * Each button click updates the selection and writes the new value straight back to preferences.
 * The "from_setting" extra decides whether an OK button is offered and whether Back can leave.
 * When DeviceList.DEVICE720 contains the device model, the 1080 choice is hidden.
 */
package com.calvovex.videoconference.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.calvovex.videoconference.R;
import com.calvovex.videoconference.bean.DeviceList;
import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.util.PrefUtils;

public class DefinitionSettingActivity extends BaseActivity implements View.OnClickListener {


    private Button btn640;
    private Button btn720;
    private Button btn1080;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.definition_setting_layout);

        int definition = PrefUtils.getInt(this, "meet_definition", DeviceList.getDefaultDefinitionH());

        // btn640 stands for the value 480, not 640; onClick and setDefinitionSelected both use 480
        // for it.
        btn640 = (Button)findViewById(R.id.btn_640);
        btn640.setOnClickListener(this);
        btn720 = (Button)findViewById(R.id.btn_720);
        btn720.setOnClickListener(this);
        btn1080 = (Button)findViewById(R.id.btn_1080);
        btn1080.setOnClickListener(this);

        Intent intent = getIntent();
        boolean fromSetting = intent.getBooleanExtra("from_setting", false);
        // Each pick is saved on click, so the OK button only closes the screen. It is hidden when
        // the screen is opened from settings, which Back then leaves.
        if(fromSetting){
            findViewById(R.id.btn_ok).setVisibility(View.GONE);
        }else{
            findViewById(R.id.btn_ok).setOnClickListener(this);
        }


        // Only the 1080 button is hidden; the stored definition is not changed here.
        if(DeviceList.DEVICE720.contains(Build.MODEL)){
            btn1080.setVisibility(View.GONE);
        }

        setDefinitionSelected(definition);
    }


    @Override
    public void onClick(View v) {
        // OK finishes without saving, and unknown ids return early, so only the three definition
        // buttons reach the save below.
        int definition;
        switch (v.getId()) {
            case R.id.btn_640:
                definition = 480;
                break;
            case R.id.btn_720:
                definition = 720;
                break;
            case R.id.btn_1080:
                definition = 1080;
                break;
            case R.id.btn_ok:
                finish();
                return;
            default:
                return;
        }

        setDefinitionSelected(definition);

        PrefUtils.putInt(this, "meet_definition", definition);
    }

    /**
     * Marks exactly one button selected and moves focus to it. Any value other than 480, 720 or
     * 1080 leaves every button's state unchanged; for example, a stored 540 selects nothing.
     */
    private void setDefinitionSelected(int definition) {
        if (definition == 480) {
            btn640.setSelected(true);
            btn640.requestFocus();
            btn720.setSelected(false);
            btn1080.setSelected(false);
        } else if (definition == 720) {
            btn640.setSelected(false);
            btn720.setSelected(true);
            btn720.requestFocus();
            btn1080.setSelected(false);
        } else if (definition == 1080) {
            btn640.setSelected(false);
            btn720.setSelected(false);
            btn1080.setSelected(true);
            btn1080.requestFocus();
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unless the screen was opened from settings, Back and Home presses are consumed here and
        // never reach the default handling.
        if(!getIntent().getBooleanExtra("from_setting", false) && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
