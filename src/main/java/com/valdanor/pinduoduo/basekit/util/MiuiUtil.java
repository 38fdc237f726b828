/*
 * Detects MIUI once at class load from ROM properties, and switches status bar icons between dark
 * and light through MIUI window extensions found by reflection.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.app.Activity;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class MiuiUtil {
    private static boolean isMiui = checkMiuiProps();

    public static boolean isMiui() {
        return isMiui;
    }

    /**
     * True when at least one of the three MIUI properties is non-empty.
     */
    private static boolean checkMiuiProps() {
        RomPropertyReader reader = RomPropertyReader.create();
        boolean z = true;
        if (TextUtils.isEmpty(reader.getProperty("ro.miui.ui.version.code")) && TextUtils.isEmpty(reader.getProperty("ro.miui.ui.version.name")) && TextUtils.isEmpty(reader.getProperty("ro.miui.internal.storage"))) {
            z = false;
        }
        return z;
    }

    /**
     * The activity must be non-null, since its window is read before the try. Where the MIUI
     * class, field or method is absent, the reflection throws and the method returns false.
     */
    public static boolean setMiuiDarkIcon(Activity activity, boolean z) {
        Class<?> cls = activity.getWindow().getClass();
        try {
            Class<?> cls2 = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int darkModeFlag = cls2.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(cls2);
            Method method = cls.getMethod("setExtraFlags", Integer.TYPE, Integer.TYPE);
            Object[] objArr = new Object[2];
            // The flag is always passed as the second argument; the first is the flag to turn dark
            // icons on or 0 to turn them off.
            objArr[0] = Integer.valueOf(z ? darkModeFlag : 0);
            objArr[1] = Integer.valueOf(darkModeFlag);
            method.invoke(activity.getWindow(), objArr);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
