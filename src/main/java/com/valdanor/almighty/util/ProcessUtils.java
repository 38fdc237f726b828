package com.valdanor.almighty.util;

import android.app.PddActivityThread;
import android.content.Context;
import android.text.TextUtils;

/**
 * Process names: this process's, and the main one's (the package name).
 */
public class ProcessUtils {
    public static String getCurProcessName(Context context) {
        return PddActivityThread.currentProcessName();
    }

    public static String getProcessName(Context context) {
        return getCurProcessName(context);
    }

    public static String getMainProcessName(Context context) {
        return context.getPackageName();
    }

    public static boolean isMainProcess(Context context) {
        return TextUtils.equals(getCurProcessName(context), getMainProcessName(context));
    }
}
