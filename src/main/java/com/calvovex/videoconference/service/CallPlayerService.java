package com.calvovex.videoconference.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.calvovex.videoconference.R;

/**
 * Rings for an incoming call: plays R.raw.ring in a loop until the service is stopped.
 */
public class CallPlayerService extends Service {

    private MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (player == null) {
            // null when the sound cannot be prepared; the call screen then stays silent.
            player = MediaPlayer.create(this, R.raw.ring);
            if (player != null) {
                player.setLooping(true);
                player.start();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
