/*
 * Models a second result envelope with a string status and a ResultBean of call settings. It is
 * close to TokenResult but adds conference_name, vp9_enabled and a boolean named rtsp_enable, and
 * has no current_service_type or stun list. Each accessor only stores or returns a field, so the
 * object carries data without behaviour. Fields left unset read as false, 0 or null, and the
 * nested VersionBean holds two version strings.
 */
package com.calvovex.videoconference.bean;

public class TokenResultBeforeMeet {

    /**
     * Null until setResult runs; guard it before dereferencing.
     */
    private ResultBean result;
    /**
     * Free text; nothing here restricts or compares its value.
     */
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
     * Because it is a static nested class, it can be created and filled independently of an outer
     * TokenResultBeforeMeet and then attached with setResult.
     */
    public static class ResultBean {

        private boolean allow_1080p;
        private boolean analytics_enabled;
        private int bandwidth_in;
        private int bandwidth_out;
        private String call_type;
        private boolean chat_enabled;
        /**
         * Present only in this result shape; TokenResult.ResultBean has no such field.
         */
        private String conference_name;
        private String display_name;
        private String expires;
        private boolean fecc_enabled;
        private boolean guests_can_present;
        private String participant_uuid;
        private String role;
        private boolean rtmp_enabled;
        /**
         * Spelled rtsp_enable, with accessors isRtsp_enable and setRtsp_enable, unlike
         * rtsp_enabled in TokenResult; code copying between the two classes must map this name by
         * hand.
         */
        private boolean rtsp_enable;
        private String service_type;
        private String token;
        private VersionBean version;
        /**
         * Defaults to false when never set.
         */
        private boolean vp9_enabled;

        /**
         * Booleans use the is prefix and other fields use get, in line with the JavaBeans naming
         * rule that reflection-based tools use to find properties.
         */
        public boolean isAllow_1080p() {
            return allow_1080p;
        }

        public boolean isAnalytics_enabled() {
            return analytics_enabled;
        }

        /**
         * Stored unchecked, so negative numbers pass through as given.
         */
        public int getBandwidth_in() {
            return bandwidth_in;
        }

        public int getBandwidth_out() {
            return bandwidth_out;
        }

        public String getCall_type() {
            return call_type;
        }

        public boolean isChat_enabled() {
            return chat_enabled;
        }

        public String getConference_name() {
            return conference_name;
        }

        public String getDisplay_name() {
            return display_name;
        }

        public String getExpires() {
            return expires;
        }

        public boolean isFecc_enabled() {
            return fecc_enabled;
        }

        public boolean isGuests_can_present() {
            return guests_can_present;
        }

        public String getParticipant_uuid() {
            return participant_uuid;
        }

        public String getRole() {
            return role;
        }

        public boolean isRtmp_enabled() {
            return rtmp_enabled;
        }

        public boolean isRtsp_enable() {
            return rtsp_enable;
        }

        public String getService_type() {
            return service_type;
        }

        /**
         * Returns the stored token as is; empty or null values are not rejected.
         */
        public String getToken() {
            return token;
        }

        public VersionBean getVersion() {
            return version;
        }

        /**
         * Returns false both when the flag was set to false and when it was never set.
         */
        public boolean isVp9_enabled() {
            return vp9_enabled;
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

        public void setConference_name(String conference_name) {
            this.conference_name = conference_name;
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

        public void setRtsp_enable(boolean rtsp_enable) {
            this.rtsp_enable = rtsp_enable;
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

        public void setVp9_enabled(boolean vp9_enabled) {
            this.vp9_enabled = vp9_enabled;
        }

        /**
         * Has the same two fields as TokenResult.ResultBean.VersionBean but is a distinct type, so
         * copying between them means setting each field.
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
    }
}
