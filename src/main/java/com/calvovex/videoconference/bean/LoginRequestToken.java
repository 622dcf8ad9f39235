/*
 * Holds a status string and a ResultBean with token, expires and registration_uuid, all strings
 * with plain accessors. expires stays a string, so any caller comparing times must parse it. An
 * unset result reads as null and must be checked before its fields are read.
 */
package com.calvovex.videoconference.bean;

public class LoginRequestToken {

    private ResultBean result;
    private String status;

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ResultBean getResult() {
        return result;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Static nested, so it is built independently of the outer object.
     */
    public static class ResultBean {

        private String token;
        private String expires;
        private String registration_uuid;

        public void setToken(String token) {
            this.token = token;
        }

        public void setExpires(String expires) {
            this.expires = expires;
        }

        public void setRegistration_uuid(String registration_uuid) {
            this.registration_uuid = registration_uuid;
        }

        public String getToken() {
            return token;
        }

        public String getExpires() {
            return expires;
        }

        public String getRegistration_uuid() {
            return registration_uuid;
        }
    }
}
