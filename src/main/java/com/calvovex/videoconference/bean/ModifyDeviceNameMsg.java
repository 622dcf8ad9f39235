/*
 * Carries a device name together with a flag for whether it may be modified; the flag is false
 * until set.
 */
package com.calvovex.videoconference.bean;

public class ModifyDeviceNameMsg {
    private String deviceName;
    private boolean canModify;

    public boolean isCanModify() {
        return canModify;
    }

    public void setCanModify(boolean canModify) {
        this.canModify = canModify;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
