/*
 * Gathers eight values as plain fields with getters and setters: vmr, cnodeUrl, confId, uucUserId,
 * uucCustomerId, an int isMixedCloud, pinFlag and retcode. Every string reads null and
 * isMixedCloud reads 0 until set, and no method checks or converts any value.
 */
package com.calvovex.videoconference.bean;

public class RoomAlias {

    private String vmr;
    private String cnodeUrl;
    private String confId;
    private String uucUserId;
    private String uucCustomerId;
    /**
     * Stored as an int, not a boolean, and its values get no meaning here.
     */
    private int isMixedCloud;
    /**
     * A string rather than a boolean, so callers compare its text.
     */
    private String pinFlag;
    /**
     * A string here, unlike the int retcode of PinResult and PwdInfo.
     */
    private String retcode;

    public String getVmr() {
        return vmr;
    }

    public void setVmr(String vmr) {
        this.vmr = vmr;
    }

    public String getCnodeUrl() {
        return cnodeUrl;
    }

    public void setCnodeUrl(String cnodeUrl) {
        this.cnodeUrl = cnodeUrl;
    }

    public String getConfId() {
        return confId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getUucUserId() {
        return uucUserId;
    }

    public void setUucUserId(String uucUserId) {
        this.uucUserId = uucUserId;
    }

    public String getUucCustomerId() {
        return uucCustomerId;
    }

    public void setUucCustomerId(String uucCustomerId) {
        this.uucCustomerId = uucCustomerId;
    }

    public int getIsMixedCloud() {
        return isMixedCloud;
    }

    public void setIsMixedCloud(int isMixedCloud) {
        this.isMixedCloud = isMixedCloud;
    }

    public String getPinFlag() {
        return pinFlag;
    }

    public void setPinFlag(String pinFlag) {
        this.pinFlag = pinFlag;
    }

    public String getRetcode() {
        return retcode;
    }

    public void setRetcode(String retcode) {
        this.retcode = retcode;
    }
}
