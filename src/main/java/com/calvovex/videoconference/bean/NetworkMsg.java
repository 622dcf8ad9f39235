/*
 * Wraps one flag for whether the network is connected; it starts false.
 */
package com.calvovex.videoconference.bean;

public class NetworkMsg {
    private boolean isNetConnected;

    public boolean isNetConnected() {
        return isNetConnected;
    }

    public void setNetConnected(boolean netConnected) {
        isNetConnected = netConnected;
    }
}
