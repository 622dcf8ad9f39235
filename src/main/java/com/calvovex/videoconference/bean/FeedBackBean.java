package com.calvovex.videoconference.bean;

/**
 * Reply of the feedback request: retcode "0" means the feedback was taken.
 */
public class FeedBackBean {
    private String retcode;
    private String msg;

    public String getRetcode() {
        return retcode;
    }

    public String getMsg() {
        return msg;
    }
}
