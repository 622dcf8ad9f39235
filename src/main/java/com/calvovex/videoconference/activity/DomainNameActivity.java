/*
 * Lets the user edit the server address stored under "new_domain", prefilled with the stored value
 * or ApiClient.defaultDomain when none is stored. Save trims the text, refuses an empty entry with
 * a toast and otherwise stores it and finishes; the cancel button finishes without storing
 * anything.
 */
package com.calvovex.videoconference.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mobile.widget.TipToast;
import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.util.PrefUtils;

/**
 * Edits "new_domain", the server address ApiClient sends its requests to.
 */
public class DomainNameActivity extends BaseActivity implements View.OnClickListener {
    private EditText domainEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain_name);
        ((TextView) findViewById(R.id.tv_title_name)).setText(R.string.domain_setting);
        TextView saveView = (TextView) findViewById(R.id.tv_title_save);
        TextView cancelView = (TextView) findViewById(R.id.tv_title_cancle);
        domainEdit = (EditText) findViewById(R.id.edit_domain);
        saveView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        // Only when opened with from_setting true does the save button read OK and the cancel
        // button become visible.
        if (getIntent().getBooleanExtra("from_setting", false)) {
            saveView.setText(R.string.ok);
            cancelView.setVisibility(View.VISIBLE);
        }
        domainEdit.setText(PrefUtils.getString(this, "new_domain", ApiClient.defaultDomain));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_title_save) {
            String domain = domainEdit.getText().toString().trim();
            // Whitespace-only input trims to empty and is rejected, keeping the screen open.
            if (TextUtils.isEmpty(domain)) {
                TipToast.make(this).show(R.string.input_domain);
                return;
            }
            PrefUtils.putString(this, "new_domain", domain);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus and keyboard go to the field on every resume, not only the first.
        showKeyBoard(domainEdit);
    }
}
