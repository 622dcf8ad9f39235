/*
 * Pairs an int retcode, 0 until set, with a result string; unlike CallingResponseBean, the code
 * here is numeric.
 */
package com.calvovex.videoconference.bean;

public class PinResult {

    private int retcode;
    private String result;

    public int getRetcode() {
        return retcode;
    }

    public void setRetcode(int retcode) {
        this.retcode = retcode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
