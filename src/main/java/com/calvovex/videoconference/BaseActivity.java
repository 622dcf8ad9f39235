package com.calvovex.videoconference;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.mobile.widget.TipToast;

/**
 * Base of the app's screens: a toast helper, soft keyboard helpers, and the volume keys, which
 * every screen hands to the application's volume overlay.
 */
public abstract class BaseActivity extends Activity {
    protected String TAG = getClass().getSimpleName();
    /**
     * Read by screens that decide whether the HOME key is theirs to handle.
     */
    protected boolean ignoreHomeKey = false;

    protected void showToast(int resId) {
        TipToast.make(this).show(resId);
    }

    /**
     * Focuses the view and opens the soft keyboard for it. Posted, because the window may not
     * have focus yet when this is called from onCreate or onResume.
     */
    protected void showKeyBoard(final View v) {
        if (v == null) {
            return;
        }
        v.requestFocus();
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 200);
    }

    /**
     * Hides the soft keyboard of the focused view, or of the window when nothing has focus.
     */
    protected void hideSoftKeyboardFocus() {
        View v = getCurrentFocus();
        if (v == null) {
            v = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                MeetApplication.getInstance().adjustVolume(keyCode);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
