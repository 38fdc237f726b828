package com.valdanor.pinduoduo.apm.common.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import com.valdanor.pinduoduo.apm.common.PapmCore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * App and device facts the apm code reads from the running application.
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /** The apm settings file of this process. */
    public static String getDefaultSpName() {
        return "papm_" + PapmCore.getInstance().getShortProcessName();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getProcessName(Context context) {
        return MemoryUtils.getProcessName(context);
    }

    /** The running app's version name, or "" before apm is set up. */
    public static String getVersionName() {
        Application application = PapmCore.getInstance().getApplication();
        if (application == null) {
            return "";
        }
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isDebuggable(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** This process's name, read from the application apm runs in. */
    public static String getProcessName() {
        return getProcessName(PapmCore.getInstance().getApplication());
    }

    /** The name of the process with this pid, from /proc/PID/cmdline. */
    public static String getProcessNameByPid(int pid) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new java.io.FileInputStream("/proc/" + pid + "/cmdline")))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (Exception e) {
            return pid == Process.myPid() ? getProcessName() : "";
        }
    }

    public static boolean isMainProcess(Application application) {
        return application != null && application.getPackageName().equals(getProcessName(application));
    }

    /** Whether one of this app's processes is in the foreground. */
    public static boolean isForeground(Context context) {
        ActivityManager manager = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == Process.myPid()) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /** PapmCore's count of started activities decides, the process state when it has none. */
    public static boolean isAppForeground(Application application) {
        return PapmCore.getInstance().isAppForeground() || isForeground(application);
    }

    /** Brand, model, OS and ABI of this device in one line. */
    public static String getDeviceInfo() {
        return Build.BRAND + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + " (API "
                + Build.VERSION.SDK_INT + ") " + Build.CPU_ABI;
    }

    /** The open file descriptors of this process, one "fd -> target" a line. */
    public static String getFdList() {
        File[] fds = new File("/proc/self/fd").listFiles();
        if (fds == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (File fd : fds) {
            String target;
            try {
                target = fd.getCanonicalPath();
            } catch (Exception e) {
                target = "";
            }
            builder.append(fd.getName()).append(" -> ").append(target).append('\n');
        }
        return builder.toString();
    }

    /** The last lines that logcat holds for this pid, or "" when logcat can't be run. */
    public static String getLogcat(int pid) {
        try {
            java.lang.Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "500", "--pid=" + pid});
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append('\n');
                }
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Name and priority of every live thread, one object each. */
    public static JSONArray getAllThreadNameAndPriority() {
        JSONArray array = new JSONArray();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            try {
                array.put(new JSONObject().put("name", thread.getName()).put("priority", thread.getPriority()));
            } catch (JSONException ignored) {
                // name and priority are always valid values
            }
        }
        return array;
    }

    public static JSONArray getThreadInfo() {
        return getAllThreadNameAndPriority();
    }

    /** "yyyy-MM-dd HH:mm:ss" (with optional milliseconds) as epoch milliseconds, 0 when unreadable. */
    public static long parseTime(String time) {
        if (time == null) {
            return 0L;
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(time.trim()).getTime();
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return 0L;
    }

    public static String hash(String text) {
        return md5(text);
    }

    /** Lower-case hex MD5 of the UTF-8 text, "" for null. */
    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
