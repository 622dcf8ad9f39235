/*
 * Shows the current date and time, the default time zone and a switch for the device's 12/24-hour
 * setting. onCreate binds the views, sets the switch image from the current setting, fills the
 * zone line and starts mRunnable on mHandler. The runnable redraws the clock and posts itself
 * again every second until onDestroy removes it. Tapping the format row writes the opposite
 * setting, flips the switch image and restarts the runnable so the clock redraws at once in the
 * new format.
 */
package com.calvovex.videoconference.activity;

import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeSettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvTime;
    private TextView tvZone;
    private TextView tvFormat;
    private ImageView ivToggle;
    /**
     * Created on the thread that builds the activity, so the posted runnable runs there and may
     * update the views.
     */
    private Handler mHandler = new Handler();

    // Refreshes the displayed date and time once per second
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            Date curDate = new Date(System.currentTimeMillis());

            String date = dateFormat.format(curDate);
            String time = timeFormat.format(curDate);
            // The hour is split out of the "HH:mm" text so it can be rebuilt for the 12-hour
            // display, while splitTime[1] keeps the minutes with their leading zero.
            String[] splitTime = time.split(":");
            int hour = Integer.parseInt(splitTime[0]);

            if(!DateFormat.is24HourFormat(TimeSettingActivity.this)){
                // Example: 13:05 shows "1:05PM", while 12:30 keeps 12 and shows "12:30PM", and
                // 00:30 shows "12:30AM".
                if(hour >= 12){
                    tvTime.setText(date+" "+(hour > 12 ? hour-12 : hour)+":"+splitTime[1]+"PM");
                } else{
                    tvTime.setText(date+" "+(hour == 0 ? 12 : hour)+":"+splitTime[1]+"AM");
                }
            } else {
                // Integer.parseInt drops the leading zero, so it is put back here: 09:15 shows
                // "09:15".
                if(hour < 10){
                    tvTime.setText(date+" 0"+hour+":"+splitTime[1]);
                } else{
                    tvTime.setText(date+" "+hour+":"+splitTime[1]);
                }
            }

            // Posting the next run from inside run keeps one refresh chain going, which stops only
            // when removeCallbacks drops the pending post.
            mHandler.postDelayed(mRunnable, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_setting_layout);
        tvTime = (TextView) findViewById(R.id.txt_date);
        tvZone = (TextView) findViewById(R.id.txt_time_area);
        tvFormat = (TextView) findViewById(R.id.txt_time_format);
        ivToggle = (ImageView) findViewById(R.id.iv_switch);

        findViewById(R.id.ll_time_format).setOnClickListener(this::onClick);

        if (DateFormat.is24HourFormat(this)) {
            ivToggle.setImageResource(R.drawable.ic_switch_on);
        } else {
            ivToggle.setImageResource(R.drawable.ic_switch_off);
        }

        // The daylight flag picks the zone's summer-time short name when daylight time is in
        // effect now, otherwise the standard one, and that name fills the zh_time format string.
        tvZone.setText(String.format(getString(R.string.zh_time), TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(new Date()), TimeZone.SHORT)));

        mHandler.post(mRunnable);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_time_format) {
            // The switch reads the current system value instead of keeping its own state, so it
            // stays right if the setting was changed elsewhere.
            if(DateFormat.is24HourFormat(this)){
                set24HourFormat(false);
                ivToggle.setImageResource(R.drawable.ic_switch_off);
            } else{
                set24HourFormat(true);
                ivToggle.setImageResource(R.drawable.ic_switch_on);
            }
            // Removing the pending post before posting again keeps a single once-per-second chain,
            // where posting alone would start a second one.
            mHandler.removeCallbacks(mRunnable);
            mHandler.post(mRunnable);
        }
    }

    private void set24HourFormat(boolean set24Hour) {
        String timeFormatSetting = set24Hour ? "24" : "12";
        // Writes the device-wide TIME_12_24 system setting as "24" or "12", which
        // DateFormat.is24HourFormat reads on the next refresh.
        Settings.System.putString(getContentResolver(), Settings.System.TIME_12_24, timeFormatSetting);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending refresh so the runnable stops posting itself once the activity is
        // destroyed.
        mHandler.removeCallbacks(mRunnable);
    }
}
