/*
 * Starts the intent as a foreground service on Android O and later, and logs any failure instead
 * of throwing it; on earlier versions the method does nothing.
 */
package com.valdanor.pinduoduo.apm.crash.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valdanor.pinduoduo.apm.common.PapmLogger;

public class ServiceCompat {

    public static void startForegroundCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(intent);
            } catch (Throwable e) {
                PapmLogger.logWarnWithThrowable("Papm.Crash.CompatWrapper", "", e);
            }
        }
    }
}
