/*
 * Answers which process the code runs in. The main and titan flags are fixed once, when the class
 * loads, by comparing the current process name with the package name. getProcessName tries three
 * sources in order and keeps the first non-empty answer in a static field.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.app.Application;
import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.lang.reflect.Method;

public class ProcessUtils {

    private static boolean mainProcess = false;
    private static boolean titanProcess = false;
    static {
        String processName = PddActivityThread.currentProcessName();
        String packageName = PddActivityThread.currentPackageName();
        Logger2.info("RemoteConfig.ProcessUtils","processName: " + processName + " packageName: " + packageName);
        // For example, with package "com.app", process "com.app" marks main and "com.app:titan"
        // marks titan; any other name leaves both false.
        if (TextUtils.equals(processName, packageName)) {
            mainProcess = true;
        } else if (TextUtils.equals(processName, packageName + ":titan")) {
            titanProcess = true;
        }
    }

    private static String processName = "";

    public static String getProcessName() {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        processName = getProcessNameFromApplication();
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        processName = getProcessNameByActivityThread();
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        // The last source's answer is stored even if empty, so an empty result makes the next call
        // try all three sources again.
        return processName = Foundation.instance().appTools().processName();
    }

    public static String getProcessNameFromApplication() {
        String processName = null;
        // Application.getProcessName exists only from API 28, so older devices return null here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        }
        return processName;
    }

    public static String getProcessNameByActivityThread() {
        String processName = null;
        try {
            // Uses reflection on the hidden ActivityThread method; any Throwable, including a
            // missing method, is logged and yields null.
            final Method declaredMethod = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader()).
                    getDeclaredMethod("currentProcessName");
            declaredMethod.setAccessible(true);
            final Object invoke = declaredMethod.invoke(null);
            if (invoke instanceof String) {
                processName = (String) invoke;
            }
        } catch (Throwable e) {
            Logger2.warn("RemoteConfig.ProcessUtils","getCurrentProcessNameByActivityThread exception", e);
        }
        return processName;
    }

    public static boolean isMainProcess() {
        return mainProcess;
    }

    public static boolean isTitanProcess() { return titanProcess; };

}
