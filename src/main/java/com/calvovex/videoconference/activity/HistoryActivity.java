/*
 * Lists past calls from the CallRecord table and lets the user call back by tapping one. Each
 * resume shows a loading dialog and reloads all records on a worker thread. That thread replaces
 * records and sends what 0 to handler, which refreshes the adapter on the main thread. A tap cuts
 * the name at the first "(" to get a number and starts an outgoing call through CallController
 * with a fresh call id. The controller's loading callbacks reuse the same dialog.
 */
package com.calvovex.videoconference.activity;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;

import com.mobile.widget.DialogUtil;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.adapter.HistoryAdapter;
import com.calvovex.videoconference.dao.AppDatabase;
import com.calvovex.videoconference.dao.CallRecord;
import com.calvovex.videoconference.util.CallController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HistoryActivity extends BaseActivity implements CallController.CallListener {


    private RecyclerView recyclerView;
    /**
     * The worker thread replaces this list wholesale rather than filling it in place; handler
     * reads it once the message arrives.
     */
    private List<CallRecord> records = new ArrayList<>();
    private HistoryAdapter adapter;
    private CallController callController;
    private String callId;
    private Dialog dialog;
    /**
     * what 0 is sent after the worker thread loads records. It hands them to the adapter, refreshes
     * the list and hides the loading dialog on the main thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    adapter.setData(records);
                    adapter.notifyDataSetChanged();
                    hideLoading();
                    break;
            }
        }
    };

    private void showLoading() {
        if (!isFinishing()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Reuses the entering-meeting text for both the history reload and an outgoing call.
            // Any dialog already shown is dismissed first.
            dialog = DialogUtil.showLoadingDialog(this, getString(R.string.entering_meet), false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        recyclerView = findViewById(R.id.rv_history);
        adapter = new HistoryAdapter(this);
        callController = new CallController(this, getIntent(), this);

        recyclerView = findViewById(R.id.rv_history);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(this, R.drawable.divider_recyclerview);
        dividerItemDecoration.setDrawable(dividerDrawable);
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter.setOnItemClickListener(new HistoryAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, String name) {
                // Each tap gets a fresh id, passed as the fourth argument of startCall.
                callId = UUID.randomUUID().toString();
                String number;
                // Keeps the text before the first "(": "1001(room)" gives "1001". An empty name or
                // one without "(" is passed unchanged.
                if (!TextUtils.isEmpty(name) && name.contains("(")) {
                    number = name.substring(0, name.indexOf("("));
                } else {
                    number = name;
                }
                // Passes "0" here, while DialogActivity passes "1" when answering an incoming
                // call.
                callController.startCall(HistoryActivity.this, number, "0", callId);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions from dismiss are caught and printed, so teardown finishes.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            System.out.println("myDialog取消，失败！");
        }
    }

    private void hideLoading() {
        if (!isFinishing()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a call reloads the list and picks up new or
        // updated records.
        showLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                AppDatabase appDatabase = AppDatabase.getInstance(getApplicationContext());
                records = appDatabase.callRecordDao().getAll();
                Log.d("historyAdapter", "onResume");
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Hang-up and finish need no action here; the list refreshes through onResume.
     */
    @Override
    public void onCallHangUp() {

    }

    @Override
    public void onCallFinish() {

    }

    @Override
    public void onShowLoading() {
        showLoading();
    }

    @Override
    public void onHideLoading() {
        hideLoading();
    }
}
