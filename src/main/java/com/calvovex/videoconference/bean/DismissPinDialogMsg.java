package com.calvovex.videoconference.bean;

/**
 * 关闭输入密码页面的通知消息
 * */
public class DismissPinDialogMsg {
}
