package com.valdanor.pinduoduo.arch.foundation.internal;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Build;
import android.os.Process;

import java.util.List;

final class Utils {
    private Utils() {
    }

    /**
     * The name of the current process, or null when it can't be found.
     */
    static String getProcessName(Application app) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
