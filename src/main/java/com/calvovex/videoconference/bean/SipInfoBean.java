/*
 * Holds a response made of a string retcode and one nested DataBean carrying a name, an integer
 * nameType and an integer status; the accessors only read and write fields and do no validation.
 */
package com.calvovex.videoconference.bean;

public class SipInfoBean {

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
     * Static nested, so it can be built without an outer SipInfoBean and attached later; data
     * stays null until setData is called.
     */
    public static class DataBean {

        private String name;
        private int nameType;
        private int status;

        public String getName() {
            return name;
        }

        public int getNameType() {
            return nameType;
        }

        public int getStatus() {
            return status;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNameType(int nameType) {
            this.nameType = nameType;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
