/*
 * Wraps a single flag for whether the camera is enabled; it starts false.
 */
package com.calvovex.videoconference.bean;

public class CameraBean {
    private boolean isCameraEnable;

    public boolean isCameraEnable() {
        return isCameraEnable;
    }

    public void setCameraEnable(boolean cameraEnable) {
        isCameraEnable = cameraEnable;
    }
}
