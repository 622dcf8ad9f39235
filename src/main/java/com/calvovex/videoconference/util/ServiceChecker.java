/*
 * Walks the running-services list for an entry whose component class name equals the given name
 * exactly; a missing ActivityManager, a null name or a null list each give false.
 */
package com.calvovex.videoconference.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Tells whether a service of this app, named by its class name, is running.
 */
public final class ServiceChecker {

    private ServiceChecker() {
    }

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || serviceClassName == null) {
            return false;
        }
        // MAX_VALUE asks for the whole list; on newer Android releases it holds only the caller's
        // own services.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && serviceClassName.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
