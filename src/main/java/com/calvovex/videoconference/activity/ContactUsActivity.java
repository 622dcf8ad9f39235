/*
 * Shows the static contact-us layout. Unlike the other screens, it extends AppCompatActivity
 * directly rather than BaseActivity.
 */
package com.calvovex.videoconference.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.calvovex.videoconference.R;

public class ContactUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

    }
}
