package com.calvovex.videoconference.bean;

/**
 * Reply of the chat message request; the sender reads nothing of it.
 */
public class SendMessagesBean {
}
