package com.calvovex.videoconference.bean;

/**
 * Reply of the conference refresh_token request. expires is in seconds.
 */
public class NewToken {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private String token;
        private int expires;

        public String getToken() {
            return token;
        }

        public int getExpires() {
            return expires;
        }
    }
}
