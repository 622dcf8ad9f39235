package com.calvovex.videoconference.bean;

/**
 * Reply of the chat message request.
 */
public class SendMessagesBean {
    private String status;
    private boolean result;

    public String getStatus() {
        return status;
    }

    public boolean isResult() {
        return result;
    }
}
