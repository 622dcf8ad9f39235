package com.calvovex.videoconference.bean;

/**
 * Reply of the conference refresh_token request. expires is in seconds.
 */
public class NewToken {
    private String status;
    private ResultBean result;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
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
