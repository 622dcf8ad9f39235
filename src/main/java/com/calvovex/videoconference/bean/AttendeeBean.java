/*
 * Holds five strings about one attendee: uuid, payload, protocol, role and origin. Each has a
 * plain setter and getter with no checks or conversion, so a field that was never set reads as
 * null and callers fill and read each one on its own.
 */
package com.calvovex.videoconference.bean;

public class AttendeeBean {

    private String uuid;
    private String payload;
    private String protocol;
    private String role;
    private String origin;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getUuid() {
        return uuid;
    }

    public String getPayload() {
        return payload;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getRole() {
        return role;
    }

    public String getOrigin() {
        return origin;
    }
}
