/*
 * Tracks removable storage mount points. On a mount broadcast it records the volume path with the
 * application, unless the path is empty or contains internal_sd. On an unmount or eject broadcast
 * it removes that path. The action checks are separate ifs, so each action is tested in turn.
 */
package com.calvovex.videoconference.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.calvovex.videoconference.MeetApplication;
import com.calvovex.videoconference.util.Logger;

public class USBReceiver extends BroadcastReceiver {
    private static final String TAG = USBReceiver.class.getSimpleName();
    private StorageManager storageManager;
    @Override
    public void onReceive(Context context, Intent intent) {
        storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            String path = intent.getData().getPath();
            Logger.log(TAG, "onReceive: U盘挂载 ："+ path);
            // Only the mount branch filters paths, so removal forwards every path it receives,
            // including internal_sd ones.
            if ( !TextUtils.isEmpty(path) && !path.contains("internal_sd") ){
                MeetApplication.getInstance().setRecentPath(path);
            }
        } if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_EJECT)) {
            String path = intent.getData().getPath();
            Logger.log(TAG, "onReceive: U盘移除了 : "+ path);
            MeetApplication.getInstance().removeRecentPath(path);
        } if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
        }
    }
}
