/*
 * Reports whether the app may draw overlay windows, choosing the check by Android API level: the
 * Settings query from API 23, a reflective app-ops check on API 19 to 22, and a plain true on
 * anything older.
 */
package com.valdanor.melnodex.push;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class OverlayPermissionHelper {
    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            return checkAppOpsOverlay(context);
        } else {
            return true;
        }
    }

    private static boolean checkAppOpsOverlay(Context context) {
        // Any failure falls to the catch and yields false, so denial is the default: a null
        // service, a missing method, a failed invoke or a non-Integer result.
        try {
            Object object = SensitiveApiGuard.getSystemService(context, "appops");
            if (object == null) {
                return false;
            }
            Class localClass = object.getClass();
            Class[] args = new Class[3];
            args[0] = Integer.TYPE;
            args[1] = Integer.TYPE;
            args[2] = String.class;
            // checkOp(int, int, String) is resolved by reflection; getMethod throws
            // NoSuchMethodException when it is absent, and the catch turns that into false.
            Method method = localClass.getMethod("checkOp", args);
            if (method == null) {
                return false;
            }
            Object[] values = new Object[3];
            // AppOpsManager.OP_SYSTEM_ALERT_WINDOW
            values[0] = 24;
            // Outside an incoming IPC call, Binder.getCallingUid returns this process's own uid,
            // so the app checks its own permission.
            values[1] = Binder.getCallingUid();
            values[2] = context.getPackageName();
            int mode = (Integer) method.invoke(object, values);
            // Only MODE_ALLOWED counts; ignored, errored and default modes all give false.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ex) {
            return false;
        }
    }
}
