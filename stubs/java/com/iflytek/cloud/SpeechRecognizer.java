/*
 * Stand-in of the cloud speech SDK (com.iflytek.cloud), a sign-in cloud service no registry
 * serves. Only the members the app calls; it reaches no cloud.
 */
package com.iflytek.cloud;

import android.content.Context;

/** A recognizer session (nothing here starts recognition); init reports 0 once a utility was
 * created with an appid, else -1. */
public class SpeechRecognizer {
    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            listener.onInit(SpeechUtility.isSignedIn() ? 0 : -1);
        }
        return recognizer;
    }

    public void cancel() {
    }

    public void destroy() {
    }
}
