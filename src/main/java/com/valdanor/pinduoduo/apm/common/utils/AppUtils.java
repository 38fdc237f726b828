package com.valdanor.pinduoduo.apm.common.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.valdanor.pinduoduo.apm.common.PapmCore;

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
}
