/*
 * Lets the user choose a video height of 480, 720 or 1080 for one connection type, named by the
 * "video_quality" extra as "wifi" or "netWork". onCreate loads the stored height for that type
 * from PrefUtils, falling back to DeviceList.getDefaultDefinitionH, and marks the matching row.
 * Row taps move the mark and change only the pending height. Save writes it under the type's own
 * key and under "meet_definition" and closes, while cancel closes without writing.
 */
package com.calvovex.videoconference.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.bean.DeviceList;
import com.calvovex.videoconference.util.PrefUtils;

public class VideoQualityActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvTitleName;
    private TextView tvTitleSave;
    private TextView tvTitleCancle;
    private LinearLayout highDefinition;
    private LinearLayout standardDefinition;
    private LinearLayout higherDefinition;
    private TextView highText;
    private TextView standardText;
    private TextView higherText;
    private ImageView highImg;
    private ImageView standardImg;
    private ImageView higherImg;
    /**
     * Selects which height field and preference key the screen uses; any other value, including a
     * missing extra, leaves the title as laid out, shows no mark and makes save write nothing.
     */
    private String connectState;
    /**
     * The pending height of the connection type starts at its stored value and changes when a row
     * is tapped.
     */
    private int wifiDefinitionHeight = 720;
    /**
     * Only the field matching connectState is ever changed or saved; the other keeps 720 for the
     * life of the screen.
     */
    private int networkDefinitionHeight = 720;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_quality);
        tvTitleSave = (TextView) findViewById(R.id.tv_title_save);
        tvTitleCancle = (TextView) findViewById(R.id.tv_title_cancle);
        tvTitleName = (TextView) findViewById(R.id.tv_title_name);
        tvTitleCancle.setOnClickListener(this);
        tvTitleSave.setOnClickListener(this);
        standardDefinition = (LinearLayout) findViewById(R.id.rl_standard_definition);
        standardDefinition.setOnClickListener(this);
        highDefinition = (LinearLayout) findViewById(R.id.rl_high_definition);
        highDefinition.setOnClickListener(this);
        higherDefinition = (LinearLayout) findViewById(R.id.rl_higher_definition);
        higherDefinition.setOnClickListener(this);
        standardText = (TextView) findViewById(R.id.tv_standard_definition);
        highText = (TextView) findViewById(R.id.tv_high_definition);
        higherText = (TextView) findViewById(R.id.tv_higher_definition);
        standardImg = (ImageView) findViewById(R.id.iv_standard_definition);
        highImg = (ImageView) findViewById(R.id.iv_high_definition);
        higherImg = (ImageView) findViewById(R.id.iv_higher_definition);
        Intent intent = getIntent();
        connectState = intent.getStringExtra("video_quality");
        // Stays 0 when connectState matches neither type, so no row is marked below.
        int height = 0;
        if ("wifi".equals(connectState)) {
            tvTitleName.setText(getResources().getString(R.string.wifi_setting));
            height = PrefUtils.getInt(this, "video_definition_wifi", DeviceList.getDefaultDefinitionH());
            wifiDefinitionHeight = height;
        } else if ("netWork".equals(connectState)) {
            tvTitleName.setText(getResources().getString(R.string.net_setting));
            height = PrefUtils.getInt(this, "video_definition_net", DeviceList.getDefaultDefinitionH());
            networkDefinitionHeight = height;
        }
        // When true, save is relabelled OK and cancel is made visible; otherwise both keep what
        // the layout gives them.
        boolean fromSettings = intent.getBooleanExtra("from_setting", false);
        if(fromSettings){
            tvTitleSave.setText(getResources().getString(R.string.ok));
            tvTitleCancle.setVisibility(View.VISIBLE);
        }

        // Only an exact stored 480, 720 or 1080 marks a row; any other stored value leaves all
        // three unmarked until a tap.
        if (height == 480) {
            standardImg.setVisibility(View.VISIBLE);
        } else if (height == 720) {
            highImg.setVisibility(View.VISIBLE);
        } else if (height == 1080) {
            higherImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the first icon and hides the other two, so after any row tap exactly one row is
     * marked.
     */
    private void showOnlyIcon(ImageView image, ImageView previousImage, ImageView nextImage) {
        image.setVisibility(View.VISIBLE);
        previousImage.setVisibility(View.GONE);
        nextImage.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A row tap stores nothing; the choice is kept only in the pending field.
            case R.id.rl_high_definition:
                showOnlyIcon(highImg, standardImg, higherImg);
                if ("wifi".equals(connectState)) {
                    wifiDefinitionHeight = 720;
                } else if ("netWork".equals(connectState)) {
                    networkDefinitionHeight = 720;
                }
                break;
            case R.id.rl_higher_definition:
                showOnlyIcon(higherImg, highImg, standardImg);
                if ("wifi".equals(connectState)) {
                    wifiDefinitionHeight = 1080;
                } else if ("netWork".equals(connectState)) {
                    networkDefinitionHeight = 1080;
                }
                break;
            case R.id.rl_standard_definition:
                showOnlyIcon(standardImg, highImg, higherImg);
                if ("wifi".equals(connectState)) {
                    wifiDefinitionHeight = 480;
                } else if ("netWork".equals(connectState)) {
                    networkDefinitionHeight = 480;
                }
                break;
            case R.id.tv_title_cancle:
                finish();
                break;
            // The per-type key is what onCreate reads back next time, while "meet_definition" ends
            // up holding whichever type was saved last. Example: choosing 1080 on the "wifi"
            // screen and saving writes 1080 to both "video_definition_wifi" and "meet_definition".
            case R.id.tv_title_save:
                if ("wifi".equals(connectState)) {
                    // A pending height outside 480, 720 and 1080, possible only if such a value
                    // was stored, matches no branch, so nothing is written.
                    if (480 == wifiDefinitionHeight) {
                        PrefUtils.putInt(this, "meet_definition", 480);
                        PrefUtils.putInt(this, "video_definition_wifi", 480);
                    } else if (720 == wifiDefinitionHeight) {
                        PrefUtils.putInt(this, "meet_definition", 720);
                        PrefUtils.putInt(this, "video_definition_wifi", 720);
                    } else if (1080 == wifiDefinitionHeight) {
                        PrefUtils.putInt(this, "meet_definition", 1080);
                        PrefUtils.putInt(this, "video_definition_wifi", 1080);
                    }
                } else if ("netWork".equals(connectState)) {
                    if (480 == networkDefinitionHeight) {
                        PrefUtils.putInt(this, "meet_definition", 480);
                        PrefUtils.putInt(this, "video_definition_net", 480);
                    } else if (720 == networkDefinitionHeight) {
                        PrefUtils.putInt(this, "meet_definition", 720);
                        PrefUtils.putInt(this, "video_definition_net", 720);
                    } else if (1080 == networkDefinitionHeight) {
                        PrefUtils.putInt(this, "meet_definition", 1080);
                        PrefUtils.putInt(this, "video_definition_net", 1080);
                    }
                }
                finish();
                break;
        }
    }
}
