/*
 * Pairs a result string with a retcode string; both start null and are only stored and returned,
 * never checked.
 */
package com.calvovex.videoconference.bean;

public class UrlBean {

    private String result;
    private String retcode;

    public String getResult() {
        return result;
    }

    public String getRetcode() {
        return retcode;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setRetcode(String retcode) {
        this.retcode = retcode;
    }
}
