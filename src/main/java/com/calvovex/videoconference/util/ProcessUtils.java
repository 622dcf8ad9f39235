package com.calvovex.videoconference.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Finds and kills the media server process (killing works only with system privilege). */
public class ProcessUtils {
    private static final String TAG = "ProcessUtils";

    /** The pid of the process whose command line names "mediaserver", or null when there is none. */
    public static String getMediaServerPid() {
        File[] dirs = new File("/proc").listFiles();
        if (dirs == null) {
            return null;
        }
        for (File dir : dirs) {
            if (!dir.getName().matches("\\d+")) {
                continue;
            }
            byte[] buf = new byte[256];
            try (FileInputStream in = new FileInputStream(new File(dir, "cmdline"))) {
                int n = in.read(buf);
                if (n > 0 && new String(buf, 0, n).contains("mediaserver")) {
                    return dir.getName();
                }
            } catch (IOException e) {
                // the process ended or cannot be read
            }
        }
        return null;
    }

    public static void killProcess(String pid) {
        try {
            android.os.Process.killProcess(Integer.parseInt(pid));
        } catch (Exception e) {
            Log.e(TAG, "kill " + pid + " failed: " + e);
        }
    }
}
