/*
 * Switches status bar icons between dark and light, first through an Activity method found by
 * reflection and otherwise by changing window flags. The static block resolves the reflective
 * members once; any that is missing stays null or 0. Below Android M the window path toggles a
 * vendor flag field in the layout parameters; from M on it sets the light status bar flag on the
 * decor view and makes the status bar transparent.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarDarkIconUtil {


    private static Method darkIconIntMethod;
    private static Method darkIconBoolMethod;
    private static Field statusBarColorField;
    /**
     * 0 if the View constant could not be read, which makes setting or clearing it a no-op.
     */
    private static int lightStatusBarFlag;

    static {
        try {
            darkIconIntMethod = Activity.class.getMethod("setStatusBarDarkIcon", int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        try {
            darkIconBoolMethod = Activity.class.getMethod("setStatusBarDarkIcon", boolean.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        try {
            statusBarColorField = WindowManager.LayoutParams.class.getField("statusBarColor");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        try {
            lightStatusBarFlag = View.class.getField("SYSTEM_UI_FLAG_LIGHT_STATUS_BAR").getInt(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    public static boolean setActivityDarkIcon(Activity activity, boolean darkIcon) {
        return setDarkIconInternal(activity, darkIcon, true);
    }


    /**
     * When the boolean Activity method exists it is the only route tried, and a failed call
     * returns false without trying window flags. Otherwise, with mustSet true, the window route
     * runs and the result is true whatever it achieved.
     */
    private static boolean setDarkIconInternal(Activity activity, boolean darkIcon, boolean mustSet) {
        if (darkIconBoolMethod != null) {
            try {
                darkIconBoolMethod.invoke(activity, darkIcon);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        if (!mustSet)
            return false;

        Window window = activity.getWindow();
        setWindowDarkIcon(window, darkIcon);

        return true;
    }


    /**
     * Reads the bit named by str and the meizuFlags field from the concrete layout params class,
     * clears that bit, sets it again when z is true, and writes meizuFlags back only if it
     * changed. For example, flags 0b0110 with bit 0b0010 and z false become 0b0100 and the result
     * is true; a missing field or failed access gives false.
     */
    private static boolean setFlagByName(WindowManager.LayoutParams layoutParams, String str, boolean z) {
        try {
            Field declaredField = layoutParams.getClass().getDeclaredField(str);
            declaredField.setAccessible(true);
            int i = declaredField.getInt(layoutParams);
            Field declaredField2 = layoutParams.getClass().getDeclaredField("meizuFlags");
            declaredField2.setAccessible(true);
            int i2 = declaredField2.getInt(layoutParams);
            int i3 = i2 & (~i);
            if (z) {
                i3 |= i;
            }
            if (i2 != i3) {
                declaredField2.setInt(layoutParams, i3);
                return true;
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
        } catch (IllegalArgumentException e3) {
            e3.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return false;

    }

    private static void setLightStatusBarFlag(View view, boolean darkFlag) {
        int oldFlags = view.getSystemUiVisibility();
        int newFlags = oldFlags;
        if (darkFlag) {
            newFlags = oldFlags | lightStatusBarFlag;
        } else {
            newFlags = newFlags & ~lightStatusBarFlag;
        }
        // Skipping an unchanged value avoids a needless visibility update.
        if (newFlags != oldFlags) {
            view.setSystemUiVisibility(newFlags);
        }
    }

    /**
     * Writes the color and reapplies the attributes only when the color differs; a missing field
     * leaves the window untouched.
     */
    private static void setStatusBarColor(Window window, int color) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (statusBarColorField != null) {
            try {
                if (statusBarColorField.getInt(attributes) != color) {
                    statusBarColorField.set(attributes, color);
                    window.setAttributes(attributes);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }


    public static void setWindowDarkIcon(Window window, boolean z) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setFlagByName(window.getAttributes(), "MEIZU_FLAG_DARK_STATUS_BAR_ICON", z);
            return;
        }
        View decorView = window.getDecorView();
        if (decorView != null) {
            setLightStatusBarFlag(decorView, z);
            // Color 0 is fully transparent ARGB.
            setStatusBarColor(window, 0);
        }
    }


}
