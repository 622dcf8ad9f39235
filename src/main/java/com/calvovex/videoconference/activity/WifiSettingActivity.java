/*
 * Hosts a WifiFragment in wifi_container and drives a switch button from it. onCreate commits the
 * fragment. onResume finds the button once and paints it from the fragment's isWifiEnabled. A tap
 * asks the fragment to toggle Wi-Fi and paints the button from the state that toggleWifi returns.
 */
package com.calvovex.videoconference.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.fragment.WifiFragment;

public class WifiSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set in addWifiFragment during onCreate; onResume and onClick both call it, so it has to
     * exist before either runs.
     */
    private WifiFragment wifiFragment;
    private Button wifiSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_layout);
        addWifiFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume finds the button; every resume sets its background from the
        // current Wi-Fi state.
        if(null == wifiSwitch){
            wifiSwitch = (Button) findViewById(R.id.btn_wifi_switch);
            wifiSwitch.setOnClickListener(this::onClick);
        }
        boolean wifiOpen = wifiFragment.isWifiEnabled();
        if(wifiOpen){
            wifiSwitch.setBackgroundResource(R.drawable.btn_switch_on);
        } else {
            wifiSwitch.setBackgroundResource(R.drawable.btn_switch_off);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btn_wifi_switch){
            // The button image follows toggleWifi's return value rather than a fresh query, so it
            // shows whatever state that call reports.
            boolean switchState = wifiFragment.toggleWifi();
            if(switchState){
                wifiSwitch.setBackgroundResource(R.drawable.btn_switch_on);
            } else{
                wifiSwitch.setBackgroundResource(R.drawable.btn_switch_off);
            }
        }
    }

    private void addWifiFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        // 开启一个Fragment事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        wifiFragment = new WifiFragment();
        // 使用当前Fragment的布局替代wifi_container的控件
        transaction.replace(R.id.wifi_container, wifiFragment);

        transaction.commit();
    }

}
