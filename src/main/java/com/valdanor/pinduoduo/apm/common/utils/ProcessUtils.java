package com.valdanor.pinduoduo.apm.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

/**
 * Memory and status text of this process, for crash reports.
 */
public final class ProcessUtils {
    private ProcessUtils() {
    }

    /** System memory: available, total, threshold and low-memory flag, in kilobytes. */
    public static String getMemoryInfo(Context context) {
        ActivityManager manager = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return "";
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return "availMem:" + info.availMem / 1024 + " totalMem:" + info.totalMem / 1024
                + " threshold:" + info.threshold / 1024 + " lowMemory:" + info.lowMemory + "\n";
    }

    /** This process's memory: total PSS, Java and native heap, in kilobytes. */
    public static String getProcessMemoryInfo(Context context) {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        return "totalPss:" + info.getTotalPss() + " dalvikPss:" + info.dalvikPss + " nativePss:" + info.nativePss
                + " javaHeapMax:" + Runtime.getRuntime().maxMemory() / 1024
                + " javaHeapUsed:" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024;
    }

    /** The kernel's status of this process (/proc/self/status), with the memory figures above. */
    public static String getProcessInfo(Context context) {
        String status = FileUtils.readFile("/proc/self/status");
        return (status == null ? "" : status) + getProcessMemoryInfo(context);
    }
}
