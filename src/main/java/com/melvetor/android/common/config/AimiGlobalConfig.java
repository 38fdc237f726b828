package com.melvetor.android.common.config;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/**
 * App-wide build facts read by the libraries: debug build, whether process names are shortened,
 * and the app version.
 */
public final class AimiGlobalConfig {
    /**
     * True for a debuggable build of the running app.
     */
    public static final boolean DEBUG = isAppDebuggable();

    /**
     * Same as DEBUG; kept under the name some callers use.
     */
    public static boolean debuggable = DEBUG;

    /**
     * True when the app's processes run under the short names p0, p1 and p2.
     */
    public static boolean processNameShortened = false;

    private AimiGlobalConfig() {
    }

    /**
     * The running app's version name, or "" when it can't be read.
     */
    public static String getVersion() {
        Application app = PddActivityThread.currentApplication();
        if (app == null) {
            return "";
        }
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean isAppDebuggable() {
        Application app = PddActivityThread.currentApplication();
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
