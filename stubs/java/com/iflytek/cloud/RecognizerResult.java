/*
 * Stand-in of the cloud speech SDK (com.iflytek.cloud), a sign-in cloud service no registry
 * serves. Only the members the app calls; it reaches no cloud.
 */
package com.iflytek.cloud;

/** One dictation result, as JSON text. The stand-in recognizes nothing, so it makes none. */
public class RecognizerResult {
    private String json;

    public String getResultString() {
        return json;
    }
}
