/*
 * Holds an int retcode, host and guest passcode strings and an int withoutGuestPin, each set and
 * read through plain accessors. Both ints read 0 until set. The code gives no meaning to the
 * values of withoutGuestPin, so callers decide how to read it.
 */
package com.calvovex.videoconference.bean;

public class PwdInfo {

    private int retcode;
    private String hostPasscode;
    private String guestPasscode;
    private int withoutGuestPin;

    public int getRetcode() {
        return retcode;
    }

    public void setRetcode(int retcode) {
        this.retcode = retcode;
    }

    public String getHostPasscode() {
        return hostPasscode;
    }

    public void setHostPasscode(String hostPasscode) {
        this.hostPasscode = hostPasscode;
    }

    public String getGuestPasscode() {
        return guestPasscode;
    }

    public void setGuestPasscode(String guestPasscode) {
        this.guestPasscode = guestPasscode;
    }

    public int getWithoutGuestPin() {
        return withoutGuestPin;
    }

    public void setWithoutGuestPin(int withoutGuestPin) {
        this.withoutGuestPin = withoutGuestPin;
    }
}
