package com.valdanor.merchant.image_select.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Flyme ROM check and dark status-bar text. The ROM is told from the system property ro.build.display.id; the dark
 * text is set through the platform's light status-bar flag.
 */
public final class FlymeUtils {
    private FlymeUtils() {
    }

    public static boolean isFlyme() {
        String value = systemProperty("ro.build.display.id");
        return value != null && value.toLowerCase().contains("flyme");
    }

    public static void setDarkStatusBar(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        flags = dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }

    private static String systemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
