/*
 * Stand-in of the cloud speech SDK (com.iflytek.cloud), a sign-in cloud service no registry
 * serves. Only the members the app calls; it reaches no cloud.
 */
package com.iflytek.cloud;

/** A recognition error. The stand-in recognizes nothing, so it reports none. */
public class SpeechError extends Exception {
    private int code;

    public int getErrorCode() {
        return code;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + " (" + code + ")" : getMessage();
    }
}
