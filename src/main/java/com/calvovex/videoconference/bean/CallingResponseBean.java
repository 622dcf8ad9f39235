/*
 * Pairs a result string with a retcode string, both set and read through plain accessors with no
 * parsing or checks.
 */
package com.calvovex.videoconference.bean;

public class CallingResponseBean {
    private String result;
    private String retcode;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getRetcode() {
        return retcode;
    }

    public void setRetcode(String retcode) {
        this.retcode = retcode;
    }
}
