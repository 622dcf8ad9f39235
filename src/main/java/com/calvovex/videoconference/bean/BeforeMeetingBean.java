/*
 * Carries a token and a participant uuid as two strings with plain accessors; the underscore in
 * participant_uuid is kept in the field and method names.
 */
package com.calvovex.videoconference.bean;

public class BeforeMeetingBean {

    private String token;
    private String participant_uuid;

    public void setToken(String token) {
        this.token = token;
    }

    public void setParticipant_uuid(String participant_uuid) {
        this.participant_uuid = participant_uuid;
    }

    public String getToken() {
        return token;
    }

    public String getParticipant_uuid() {
        return participant_uuid;
    }
}
