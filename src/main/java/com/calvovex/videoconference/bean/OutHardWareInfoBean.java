/*
 * Holds a retcode string and a DataBean describing one piece of hardware: name, hardware number,
 * host and guest passcodes, VMR name, an int source and a role. Each level only stores what its
 * setters receive, so unset strings read null and source reads 0.
 */
package com.calvovex.videoconference.bean;

/**
 * 入会用的硬件信息
 * */
public class OutHardWareInfoBean {

    /**
     * Null until setData runs, so callers check it before reading any hardware field.
     */
    private DataBean data;
    private String retcode;

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setRetcode(String retcode) {
        this.retcode = retcode;
    }

    public DataBean getData() {
        return data;
    }

    public String getRetcode() {
        return retcode;
    }

    /**
     * Static nested, so instances exist without an outer bean; the outer object holds at most one.
     */
    public static class DataBean {

        private String name;
        private String hardwareNo;
        private String hostPasscode;
        private String guestPasscode;
        private String vmrName;
        /**
         * Read back only through getSource, which returns 0 when it was never set.
         */
        private int source;
        private String role;

        public void setName(String name) {
            this.name = name;
        }

        public void setHardwareNo(String hardwareNo) {
            this.hardwareNo = hardwareNo;
        }

        public void setHostPasscode(String hostPasscode) {
            this.hostPasscode = hostPasscode;
        }

        public void setGuestPasscode(String guestPasscode) {
            this.guestPasscode = guestPasscode;
        }

        public void setVmrName(String vmrName) {
            this.vmrName = vmrName;
        }

        public void setSource(int source) {
            this.source = source;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public String getName() {
            return name;
        }

        public String getHardwareNo() {
            return hardwareNo;
        }

        public String getHostPasscode() {
            return hostPasscode;
        }

        public String getGuestPasscode() {
            return guestPasscode;
        }

        public String getVmrName() {
            return vmrName;
        }

        public int getSource() {
            return source;
        }

        public String getRole() {
            return role;
        }
    }
}
