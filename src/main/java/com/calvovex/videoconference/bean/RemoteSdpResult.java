/*
 * Holds a status string and an SDPResultBean with an SDP text and a call uuid. The SDP is kept as
 * one unparsed string, so any reader must parse it itself. result reads null until set and must be
 * checked first.
 */
package com.calvovex.videoconference.bean;

public class RemoteSdpResult {

    private SDPResultBean result;
    private String status;

    public void setResult(SDPResultBean result) {
        this.result = result;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public SDPResultBean getResult() {
        return result;
    }

    public String getStatus() {
        return status;
    }

    public static class SDPResultBean {

        private String sdp;
        private String call_uuid;

        public void setSdp(String sdp) {
            this.sdp = sdp;
        }

        public void setCall_uuid(String call_uuid) {
            this.call_uuid = call_uuid;
        }

        public String getSdp() {
            return sdp;
        }

        public String getCall_uuid() {
            return call_uuid;
        }
    }
}
