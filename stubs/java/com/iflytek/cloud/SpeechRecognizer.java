/*
 * Stand-in of the cloud speech SDK (com.iflytek.cloud), a sign-in cloud service no registry
 * serves. Only the members the app calls; it reaches no cloud.
 */
package com.iflytek.cloud;

import android.content.Context;

/** A recognizer session (nothing here starts recognition); init reports 0, as the app's code runs on. */
public class SpeechRecognizer {
    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            listener.onInit(0);
        }
        return recognizer;
    }

    public void cancel() {
    }

    public void destroy() {
    }
}
