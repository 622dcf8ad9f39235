/*
 * Models a result envelope: a string status plus a ResultBean whose fields hold call settings
 * (bandwidth figures, feature flags, role, display name, token, expiry text), a nested VersionBean
 * and a list of StunBean entries that each hold one url string. The getters and setters only copy
 * references or primitive values in and out, so the object is filled field by field and read back
 * the same way. Nothing checks whether the fields are consistent with each other. Unset booleans
 * read as false, ints as 0 and objects as null.
 */
package com.calvovex.videoconference.bean;

import java.util.List;

public class TokenResult {

    /**
     * Null until setResult is called, so a caller reading getResult().getToken() must check for
     * null first.
     */
    private ResultBean result;
    private String status;

    public ResultBean getResult() {
        return result;
    }

    public String getStatus() {
        return status;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Shape differs from TokenResultBeforeMeet.ResultBean: this one has current_service_type and
     * stun and lacks conference_name and vp9_enabled, so the two are not interchangeable.
     */
    public static class ResultBean {

        private boolean allow_1080p;
        private boolean analytics_enabled;
        /**
         * Plain ints with no unit or range check; 0 is both the default and a value that can be
         * set explicitly, so a zero cannot tell unset from set to zero.
         */
        private int bandwidth_in;
        private int bandwidth_out;
        private String call_type;
        private boolean chat_enabled;
        private String current_service_type;
        private String display_name;
        /**
         * Kept as raw text; nothing here parses it into a number or a time.
         */
        private String expires;
        private boolean fecc_enabled;
        private boolean guests_can_present;
        private String participant_uuid;
        private String role;
        private boolean rtmp_enabled;
        private boolean rtsp_enabled;
        private String service_type;
        /**
         * Stored and returned exactly as given; nothing compares it against expires.
         */
        private String token;
        private VersionBean version;
        /**
         * getStun returns this same list object, not a copy, so changes a caller makes to it show
         * up in the bean.
         */
        private List<StunBean> stun;

        public int getBandwidth_in() {
            return bandwidth_in;
        }

        public int getBandwidth_out() {
            return bandwidth_out;
        }

        public String getCall_type() {
            return call_type;
        }

        public String getCurrent_service_type() {
            return current_service_type;
        }

        public String getDisplay_name() {
            return display_name;
        }

        public String getExpires() {
            return expires;
        }

        public String getParticipant_uuid() {
            return participant_uuid;
        }

        public String getRole() {
            return role;
        }

        public String getService_type() {
            return service_type;
        }

        public String getToken() {
            return token;
        }

        public VersionBean getVersion() {
            return version;
        }

        /**
         * Boolean accessors use the is prefix while the rest use get, which follows the JavaBeans
         * convention for boolean properties.
         */
        public boolean isAllow_1080p() {
            return allow_1080p;
        }

        public boolean isAnalytics_enabled() {
            return analytics_enabled;
        }

        public boolean isChat_enabled() {
            return chat_enabled;
        }

        public boolean isFecc_enabled() {
            return fecc_enabled;
        }

        public boolean isGuests_can_present() {
            return guests_can_present;
        }

        public boolean isRtmp_enabled() {
            return rtmp_enabled;
        }

        public boolean isRtsp_enabled() {
            return rtsp_enabled;
        }

        public void setAllow_1080p(boolean allow_1080p) {
            this.allow_1080p = allow_1080p;
        }

        public void setAnalytics_enabled(boolean analytics_enabled) {
            this.analytics_enabled = analytics_enabled;
        }

        public void setBandwidth_in(int bandwidth_in) {
            this.bandwidth_in = bandwidth_in;
        }

        public void setBandwidth_out(int bandwidth_out) {
            this.bandwidth_out = bandwidth_out;
        }

        public void setCall_type(String call_type) {
            this.call_type = call_type;
        }

        public void setChat_enabled(boolean chat_enabled) {
            this.chat_enabled = chat_enabled;
        }

        public void setCurrent_service_type(String current_service_type) {
            this.current_service_type = current_service_type;
        }

        public void setDisplay_name(String display_name) {
            this.display_name = display_name;
        }

        public void setExpires(String expires) {
            this.expires = expires;
        }

        public void setFecc_enabled(boolean fecc_enabled) {
            this.fecc_enabled = fecc_enabled;
        }

        public void setGuests_can_present(boolean guests_can_present) {
            this.guests_can_present = guests_can_present;
        }

        public void setParticipant_uuid(String participant_uuid) {
            this.participant_uuid = participant_uuid;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public void setRtmp_enabled(boolean rtmp_enabled) {
            this.rtmp_enabled = rtmp_enabled;
        }

        public void setRtsp_enabled(boolean rtsp_enabled) {
            this.rtsp_enabled = rtsp_enabled;
        }

        public void setService_type(String service_type) {
            this.service_type = service_type;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setVersion(VersionBean version) {
            this.version = version;
        }


        /**
         * Returns null when no list has been set, so check for null before iterating.
         */
        public List<StunBean> getStun() {
            return stun;
        }

        public void setStun(List<StunBean> stun) {
            this.stun = stun;
        }

        /**
         * Separate from TokenResultBeforeMeet.ResultBean.VersionBean even though both have the
         * same two fields, so an instance of one cannot be assigned to the other.
         */
        public static class VersionBean {

            private String pseudo_version;
            private String version_id;

            public String getPseudo_version() {
                return pseudo_version;
            }

            public String getVersion_id() {
                return version_id;
            }

            public void setPseudo_version(String pseudo_version) {
                this.pseudo_version = pseudo_version;
            }

            public void setVersion_id(String version_id) {
                this.version_id = version_id;
            }
        }

        /**
         * One instance per list element; url is stored unparsed.
         */
        public static class StunBean {

            private String url;

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }
        }
    }
}
