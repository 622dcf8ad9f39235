package com.calvovex.videoconference;

import android.util.Log;

import com.calvovex.videoconference.util.Logger;

/**
 * Default uncaught-exception handler: logs the crash, then hands it to the handler that was the
 * default before this one, which ends the process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Logger.error(TAG, "uncaught exception in thread " + t.getName() + "\n" + Log.getStackTraceString(e));
        if (previous != null) {
            previous.uncaughtException(t, e);
        }
    }
}
