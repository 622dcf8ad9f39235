/*
 * Keeps three static lists of device model names and a method that gives the default video height.
 */
package com.calvovex.videoconference.bean;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class DeviceList {
    public static List<String> DEVICE720 = new ArrayList<>();
    public static List<String> DEVICE1080 = new ArrayList<>();
    public static List<String> DEVICENULL = new ArrayList<>();

    static {
        DEVICE720.add("HD3S");
        DEVICE1080.add("TVPRO HD 8");
        DEVICENULL.add("NULL");
    }

    /**
     * Returns 720 for every device, whatever Build.MODEL is.
     */
    public static int getDefaultDefinitionH() {
        DEVICE720.contains(Build.MODEL);
        // 所有设备默认为高清
        return 720;
    }
}
