package com.mobile.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * A text toast. A new one replaces the toast still showing, so quick repeats do not queue up.
 * Called on the main thread.
 */
public class TipToast {
    private static Toast current;
    private final Context context;

    private TipToast(Context context) {
        this.context = context.getApplicationContext();
    }

    public static TipToast make(Context context) {
        return new TipToast(context);
    }

    public static TipToast getInstance(Context context) {
        return make(context);
    }

    public void show(int resId) {
        show(context.getString(resId), Toast.LENGTH_SHORT);
    }

    public void show(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public void showLong(int resId) {
        show(context.getString(resId), Toast.LENGTH_LONG);
    }

    public void showRes(int resId) {
        show(resId);
    }

    public void showText(String text) {
        show(text);
    }

    private void show(CharSequence text, int duration) {
        if (current != null) {
            current.cancel();
        }
        current = Toast.makeText(context, text, duration);
        current.show();
    }
}
