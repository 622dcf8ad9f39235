/*
 * Wraps a string retcode and a DataBean holding guest and host passcodes, all stored as plain
 * strings.
 */
package com.calvovex.videoconference.bean;

public class VmrQueryPwBean {
    private DataBean data;
    private String retcode;

    public DataBean getData() {
        return data;
    }

    public String getRetcode() {
        return retcode;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setRetcode(String retcode) {
        this.retcode = retcode;
    }

    /**
     * Static nested, so it can be built on its own and attached with setData; either passcode is
     * null if never set.
     */
    public static class DataBean {

        private String guestPasscode;
        private String hostPasscode;

        public String getGuestPasscode() {
            return guestPasscode;
        }

        public String getHostPasscode() {
            return hostPasscode;
        }

        public void setGuestPasscode(String guestPasscode) {
            this.guestPasscode = guestPasscode;
        }

        public void setHostPasscode(String hostPasscode) {
            this.hostPasscode = hostPasscode;
        }
    }
}
