/*
 * Edits the device name kept in the "device_name" preference, prefilling the field from it. Saving
 * trims the text and rejects an empty result with a toast. Otherwise it stores the name, posts a
 * ModifyDeviceNameMsg on the default EventBus and closes. With "from_setting", the save label
 * becomes OK and a cancel control appears. Otherwise, while no name had been stored, Back also
 * sends the user to the home screen.
 */
package com.calvovex.videoconference.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.widget.TipToast;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.bean.ModifyDeviceNameMsg;
import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.util.PrefUtils;

import org.greenrobot.eventbus.EventBus;

public class DeviceNameSetting extends BaseActivity implements View.OnClickListener {


    private EditText nameEdit;
    private ImageView clearView;
    private TextView saveView;
    private TextView cancelView;
    private TextView titleView;
    /**
     * Loaded once in onCreate and checked by onKeyDown, so it reflects the stored value when the
     * screen opened, not what is typed.
     */
    private String name;

    private boolean fromSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_name_setting_layout);
        nameEdit = ((EditText) findViewById(R.id.edit_name));
        nameEdit.setLongClickable(true);
        saveView = (TextView) findViewById(R.id.tv_title_save);
        cancelView = (TextView) findViewById(R.id.tv_title_cancle);
        titleView = (TextView) findViewById(R.id.tv_title_name);
        titleView.setText(getResources().getString(R.string.name_setting));
        clearView = (ImageView) findViewById(R.id.iv_clear);
        saveView.setOnClickListener(this);
        clearView.setOnClickListener(this);

        if(getIntent().getBooleanExtra("from_setting", false)){
            fromSetting = true;
            saveView.setText(getResources().getString(R.string.ok));
            cancelView.setVisibility(View.VISIBLE);
        }

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        name = PrefUtils.getString(this, "device_name", "");

        if(!TextUtils.isEmpty(name)){
            nameEdit.setText(name);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear:
                nameEdit.setText("");
                break;
            case R.id.tv_title_save:
                // Trimming makes input of only spaces count as empty: "  " becomes "" and shows
                // the input hint instead of saving.
                final String newName = nameEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(newName))  {
                    PrefUtils.putString(this, "device_name", newName);
                    ModifyDeviceNameMsg msg = new ModifyDeviceNameMsg();
                    msg.setDeviceName(newName);

                    // The message carries the same trimmed name that was just written to
                    // "device_name".
                    EventBus.getDefault().post(msg);

                    finish();
                } else {
                    TipToast.make(this).show(R.string.input_device_name);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acts only when no name was stored at open. From settings it just finishes; otherwise it
        // starts the home launcher with CLEAR_TOP. In both cases the key still goes on to the
        // default handling afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && TextUtils.isEmpty(name)) {
            if(fromSetting){
               finish();
            }else{
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Raises the keyboard for the name field each time the screen resumes, not only on first
        // open.
        showKeyBoard(nameEdit);
    }
}
