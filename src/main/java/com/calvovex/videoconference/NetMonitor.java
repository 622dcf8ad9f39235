/*
 * Samples this app's total received and sent bytes from TrafficStats every 2 s on a daemon timer
 * thread and logs the rate since the previous sample; stop() cancels the timer.
 */
package com.calvovex.videoconference;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Process;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/** Logs this app's network traffic (kbps in and out) every 2 s while a call runs. */
public class NetMonitor {
    private static final String TAG = "NetMonitor";
    private static final int PERIOD_MS = 2000;
    private final Timer timer = new Timer("NetMonitor", true);
    private long lastRx = -1;
    private long lastTx = -1;

    public static boolean isSupported() {
        return true;
    }

    public NetMonitor(Context context) {
        final int uid = Process.myUid();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long rx = TrafficStats.getUidRxBytes(uid);
                long tx = TrafficStats.getUidTxBytes(uid);
                // The first sample only primes lastRx and lastTx, and a negative rx skips logging;
                // the rate is bytes*8/ms, i.e. kbit/s: 250000 bytes in 2000 ms gives 250000*8/2000
                // = 1000 kbps.
                if (lastRx >= 0 && rx >= 0) {
                    Log.d(TAG, "rx " + (rx - lastRx) * 8 / PERIOD_MS + " kbps, tx " + (tx - lastTx) * 8 / PERIOD_MS + " kbps");
                }
                lastRx = rx;
                lastTx = tx;
            }
        }, 0, PERIOD_MS);
    }

    public void stop() {
        timer.cancel();
    }
}
