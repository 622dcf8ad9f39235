package com.calvovex.videoconference.call;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide call state. Its listeners are the open call screens (Listener); each callback a
 * call screen gets has its own source, so Listener declares no method.
 */
public class CallManager {
    private static final String TAG = "CallManager";
    private static CallManager instance;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<CallStateListener> stateListeners = new CopyOnWriteArrayList<>();

    public static synchronized CallManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addListener(CallStateListener listener) {
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeListener(CallStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Tells the PC sharing under this session id to stop. Called off the UI thread. No link back
     * to the PC exists, so it is only logged.
     */
    public void notifyPcDisconnect(String sessionId) {
        if (sessionId == null) {
            return;
        }
        Log.i(TAG, "PC share " + sessionId + " must stop: no link to the PC, nothing sent");
    }

    /** An open call screen. */
    public interface Listener {
    }

    /** A screen that joins calls and may be told to close its dialogs. */
    public interface CallStateListener {
        default void dismissDialogs() {
        }
    }
}
