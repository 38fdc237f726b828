/*
 * Decides once, at class load, whether the device counts as Meizu, and forwards status bar icon
 * color requests to StatusBarDarkIconUtil.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.app.Activity;
import android.os.Build;

/**
 * <br>Feature：魅族的一些工具方法<br>
 */
public class MeizuUtil {

    private static boolean meizuDevice = isSmartBarDevice();


    public static boolean isMeizuDevice() {
        return meizuDevice;
    }

    /**
     * If Build exposes a public hasSmartBar method the result is true whatever the manufacturer;
     * getMethod throws when it is absent, so the catch decides by manufacturer alone.
     */
    private static boolean isSmartBarDevice() {
        boolean isMeizuDevice = isMeizuManufacturer();
        try {
            return Build.class.getMethod("hasSmartBar") != null || isMeizuDevice;
        } catch (final Exception e) {
            return isMeizuManufacturer();
        }
    }

    private static boolean isMeizuManufacturer() {
        return "meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * 设置Meizu状态栏文字颜色是否为深色
     *
     * @return 设置成功与否
     */
    public static boolean setStatusBarDarkIcon(Activity activity, boolean darkIcon) {
        return StatusBarDarkIconUtil.setActivityDarkIcon(activity, darkIcon);
    }

}
