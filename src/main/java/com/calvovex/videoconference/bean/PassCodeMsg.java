package com.calvovex.videoconference.bean;

/** The number a meeting was joined with, posted once media has started. */
public class PassCodeMsg {
    private String pwd;

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
