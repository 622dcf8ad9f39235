/*
 * Nests three levels of plain data: a status string with a ResultBean, which holds pin and
 * guest_pin strings and a VersionBean with pseudo_version and version_id. Each level only stores
 * what its setters get, so any part not set reads as null, and a caller must null-check result and
 * version before reaching into them.
 */
package com.calvovex.videoconference.bean;

public class CheckNeedPinResult {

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
     * Static nested, so it can be created without an outer CheckNeedPinResult.
     */
    public static class ResultBean {

        private String pin;
        private String guest_pin;
        private VersionBean version;

        public void setPin(String pin) {
            this.pin = pin;
        }

        public void setGuest_pin(String guest_pin) {
            this.guest_pin = guest_pin;
        }

        public void setVersion(VersionBean version) {
            this.version = version;
        }

        public String getPin() {
            return pin;
        }

        public String getGuest_pin() {
            return guest_pin;
        }

        public VersionBean getVersion() {
            return version;
        }

        /**
         * Also static, so it stands alone from both enclosing classes.
         */
        public static class VersionBean {

            private String pseudo_version;
            private String version_id;

            public void setPseudo_version(String pseudo_version) {
                this.pseudo_version = pseudo_version;
            }

            public void setVersion_id(String version_id) {
                this.version_id = version_id;
            }

            public String getPseudo_version() {
                return pseudo_version;
            }

            public String getVersion_id() {
                return version_id;
            }
        }
    }
}
