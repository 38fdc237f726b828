/*
 * Tells which app process the code runs in by comparing the current process name with the package
 * name. The main process has exactly the package name, and isMainProcess treats any exception as
 * not main. isTitanProcess matches the package name plus the ":titan" suffix.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class ProcessUtils {
    private static final String TAG = "Vita.ProcessUtils";

    public static boolean isMainProcess() {
        try {
            return VitaContext.getVitaProvider().getApplication().getPackageName().equals(PddActivityThread.currentProcessName());
        } catch (Exception e) {
            Logger2.warn(TAG, "get isMainProcess exception", e);
            return false;
        }
    }

    public static boolean isTitanProcess() {
        return TextUtils.equals(PddActivityThread.currentProcessName(),
                PddActivityThread.currentPackageName() + ":titan");
    }
}
