/*
 * Shows a small overlay button above other apps while the service runs. Tapping it brings the task
 * whose base activity is ConnectActivity to the front. onCreate builds the button and its window
 * layout once, onStartCommand attaches it when overlay permission is granted, and onDestroy
 * detaches it. The static isRunning flag is set in onCreate and cleared in onDestroy.
 */
package com.calvovex.videoconference.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.calvovex.videoconference.R;
import com.calvovex.videoconference.view.FloatingButton;

import java.util.List;

public class FloatingButtonService extends Service {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;


    private ActivityManager activityManager;

    private FloatingButton floatingButton;
    /**
     * Public and static, so it describes only this process; it is true from onCreate until
     * onDestroy.
     */
    public static boolean isRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        Log.d("FloatingButtonService","onCreate");
        floatingButton = new FloatingButton(getApplicationContext());

        //获取WindowManager服务
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        layoutParams = new WindowManager.LayoutParams();
        // From API 26 on, app overlays must use TYPE_APPLICATION_OVERLAY instead of
        // TYPE_SYSTEM_ALERT.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        //设置效果为背景透明.
        layoutParams.format = PixelFormat.RGBA_8888;
        //设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // With LEFT|BOTTOM gravity, x and y are offsets from the bottom-left corner: 150 px right
        // and 100 px up, for a 140 by 140 px button.
        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;

        layoutParams.width = 140;
        layoutParams.height = 140;

        layoutParams.x = 150;
        layoutParams.y = 100;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeView throws if the button is not currently attached, for example after a click
        // already removed it, so that exception is swallowed here.
        try {
            if (windowManager != null && floatingButton != null) {
                windowManager.removeView(floatingButton);
            }
        } catch (Exception e) {

        }
        if (windowManager != null) {
            windowManager = null;
        }
        isRunning =false;
        Log.d("FloatingButtonService","onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        addFloatingButton();
        Log.d("FloatingButtonService","onStartCommand");
        // With START_NOT_STICKY, a service whose process is killed is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }

    private void addFloatingButton(){

        // Without overlay permission nothing is added and no click listener is set, so the service
        // runs with no visible button.
        if (Settings.canDrawOverlays(this)) {
            windowManager.addView(floatingButton, layoutParams);

            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //return to app
                    floatingButton.setBackgroundResource(R.drawable.meet_finish_pressed);
                    // The button leaves the window first; then the moveToFront broadcast goes out
                    // and the task switch follows.
                    if (windowManager != null&&floatingButton!=null){
                        windowManager.removeView(floatingButton);
                        Log.d("FloatingButtonService","removeView");
                    }
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.moveToFront");
                    getApplicationContext().sendBroadcast(intent);
                    bringConnectActivityToFront();
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void bringConnectActivityToFront() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActivityManager activityManager = (ActivityManager) this
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // From API 21 on, getRunningTasks returns only the caller's own tasks, which is enough
            // because the match is on this app's ConnectActivity.
            List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager
                    .getRunningTasks(Integer.MAX_VALUE);
            for (int i = 0; i < tasksInfo.size(); i++) {
                // Each task whose base activity short string contains the ConnectActivity
                // component name is moved to the front with MOVE_TASK_WITH_HOME.
                if (tasksInfo.get(i).baseActivity.toShortString().indexOf(
                        "com.calvovex.videoconference/com.calvovex.videoconference.ConnectActivity") > -1) {
                    activityManager.moveTaskToFront(tasksInfo.get(i).id,
                            ActivityManager.MOVE_TASK_WITH_HOME);
                    if (windowManager != null&&floatingButton!=null){
                        windowManager.removeView(floatingButton);
                        Log.d("FloatingButtonService","removeView");
                    }
                }
            }
        }

    }

}
