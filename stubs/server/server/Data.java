/*
 * Stand-in of the conference node and the vendor server (stubs/server): the shape of its data
 * file, data.json beside this file.
 */
package server;

import java.util.ArrayList;
import java.util.List;

/** data.json, read with Gson. */
final class Data {
    List<RoomData> rooms = new ArrayList<>();
    List<AccountData> accounts = new ArrayList<>();
    AppData app;

    static final class RoomData {
        String vmr;
        String confId;
        String pinFlag;
        String pin;
        String hostPasscode;
        String guestPasscode;
        int withoutGuestPin;
        int isMixedCloud;
        String summary;
        String startTime;
        int duration;
        List<String> accessNumbers = new ArrayList<>();
        String serviceType = "conference";
        int tokenExpires = 120;
    }

    static final class AccountData {
        String account;
        String username;
        String password;
        /** Device name the server gives the account (SIP info). */
        String name;
    }

    static final class AppData {
        String packageName;
        String label;
        String versionName;
        int versionCode;
        int mustUpdate;
        String fileName;
    }
}
