/*
 * Stand-in of the cloud speech SDK (com.iflytek.cloud), a sign-in cloud service no registry
 * serves. Only the members the app calls; it reaches no cloud.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int code;

    public SpeechError(int code, String description) {
        super(description);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + " (" + code + ")" : getMessage();
    }
}
