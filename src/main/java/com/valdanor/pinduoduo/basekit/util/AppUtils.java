package com.valdanor.pinduoduo.basekit.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * App queries for the login page.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /** True when a package of this name is installed on the device. */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
