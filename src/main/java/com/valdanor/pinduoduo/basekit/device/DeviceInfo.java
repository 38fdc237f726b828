package com.valdanor.pinduoduo.basekit.device;

import android.os.Build;
import android.os.PddSystemProperties;
import android.text.TextUtils;

/**
 * Device facts for reports, read from Build and the system properties.
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /**
     * The model name the vendor sells the device under, falling back to Build.MODEL.
     */
    public static String getMarketModel() {
        String name = PddSystemProperties.get("ro.product.marketname");
        return TextUtils.isEmpty(name) ? Build.MODEL : name;
    }

    public static String getRomVersion() {
        return Build.DISPLAY;
    }

    public static String getSecurityPatch() {
        return Build.VERSION.SECURITY_PATCH;
    }

    /**
     * The API level the device shipped with, or the current level when the property is absent.
     */
    public static int getFirstApiLevel() {
        try {
            return Integer.parseInt(PddSystemProperties.get("ro.product.first_api_level"));
        } catch (NumberFormatException e) {
            return Build.VERSION.SDK_INT;
        }
    }

    public static String getBuildDate() {
        return PddSystemProperties.get("ro.build.date");
    }
}
