package com.valdanor.pinduoduo.basekit.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Device and ROM details for reports, read from Build and the system properties.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static String getRomVersion() {
        return Build.DISPLAY;
    }

    public static String getSecurityPatch() {
        return Build.VERSION.SECURITY_PATCH;
    }

    /** The API level the device shipped with; the current one when the property is missing. */
    public static int getFirstApiLevel() {
        try {
            return Integer.parseInt(systemProperty("ro.product.first_api_level"));
        } catch (NumberFormatException e) {
            return Build.VERSION.SDK_INT;
        }
    }

    public static String getBuildDate() {
        return systemProperty("ro.build.date");
    }

    /** The model's market name where the ROM gives one, else Build.MODEL. */
    public static String getMarketModel() {
        String name = systemProperty("ro.product.marketname");
        return TextUtils.isEmpty(name) ? Build.MODEL : name;
    }

    private static String systemProperty(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Throwable t) {
            return "";
        }
    }
}
