package com.valdanor.pinduoduo.apm.common.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;

import java.io.File;
import java.util.List;

/**
 * Process and device checks for the apm code.
 */
public final class MemoryUtils {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su"};

    private MemoryUtils() {
    }

    /** This process's name: from the framework on API 28+, else from the running processes. */
    public static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        if (context == null) {
            return "";
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    public static boolean isDeviceRooted() {
        return hasSuBinary() || hasTestKeys();
    }

    public static boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasTestKeys() {
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    /** Free system memory in megabytes. */
    public static float getAvailMemory(Context context) {
        ActivityManager.MemoryInfo info = memoryInfo(context);
        return info == null ? 0F : info.availMem / 1024F / 1024F;
    }

    /** Total system memory in megabytes. */
    public static float getTotalMemory(Context context) {
        ActivityManager.MemoryInfo info = memoryInfo(context);
        return info == null ? 0F : info.totalMem / 1024F / 1024F;
    }

    public static float getFreeMemory(Context context) {
        return getAvailMemory(context);
    }

    /** Total system memory in bytes. */
    public static long getMemorySize(Context context) {
        ActivityManager.MemoryInfo info = memoryInfo(context);
        return info == null ? 0L : info.totalMem;
    }

    /** Free part of the data partition, in percent. */
    public static float getAvailableInternalStorageSize() {
        return freePercent(Environment.getDataDirectory());
    }

    /** Free part of the external storage, in percent. */
    public static float getSdCardFreeSize() {
        return freePercent(Environment.getExternalStorageDirectory());
    }

    /** Free bytes on the data partition. */
    public static long getFreeStorageSize() {
        try {
            return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** Total bytes of the data partition. */
    public static long getDataStorageSize() {
        try {
            return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    private static float freePercent(File dir) {
        try {
            StatFs stat = new StatFs(dir.getPath());
            long total = stat.getTotalBytes();
            return total <= 0 ? 0F : stat.getAvailableBytes() * 100F / total;
        } catch (RuntimeException e) {
            return 0F;
        }
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager manager = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info;
    }

    public static boolean isNetworkConnected(Context context) {
        android.net.ConnectivityManager manager = context == null ? null
                : (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
