/*
 * Wraps one flag for whether there is a new message, false by default.
 */
package com.calvovex.videoconference.bean;

public class ChatTipBean {
    private boolean isNewMsg;

    public boolean isNewMsg() {
        return isNewMsg;
    }

    public void setNewMsg(boolean newMsg) {
        isNewMsg = newMsg;
    }
}
