/*
 * Builds file paths for crash artifacts under the directory reported by the core singleton.
 * Tombstone paths are per-process folders, and the default one is computed from the short process
 * name and cached. Report files share one folder that is created on demand, and each is named by
 * event time with a suffix for its kind.
 */
package com.valdanor.pinduoduo.apm.crash.util;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.PapmCore;

import java.io.File;

public class CrashFiles {

    private static String tombstoneDir;

    public static String getTombstoneDir(String processName) {
        try {
            return PapmCore.getInstance().getPapmDir() + File.separator + "tombstone" + File.separator + processName + File.separator;
        } catch (Throwable tr) {
            return PapmCore.getInstance().getPapmDir() + File.separator + "tombstone" + File.separator + processName + File.separator;
        }
    }

    /**
     * The cached value is recomputed whenever it is still null or empty, so a failed first lookup
     * is retried on the next call.
     */
    public static String getDefaultTombstoneDir() {
        if (TextUtils.isEmpty(tombstoneDir)) {
            tombstoneDir = getTombstoneDir(PapmCore.getInstance().getShortProcessName());
        }
        return tombstoneDir;
    }

    /**
     * Each report-file getter below calls this, so asking for any report path creates the folder
     * if it is absent.
     */
    public static File getCrashReportDir() {
        final File dir = new File(PapmCore.getInstance().getPapmDir(), "pdd_crash_report");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getCrashFile(String name, long happenTime) {
        // For example, a name of "java" and a time of 1234 give "java_1234.pddcrash".
        final String fileName = name + "_" + happenTime + ".pddcrash";
        return new File(getCrashReportDir(), fileName);
    }

    public static File getWrongFile(long happenTime) {
        final String fileName = happenTime + ".pddwrong";
        return new File(getCrashReportDir(), fileName);
    }

    public static File getAnrFile(long happenTime) {
        final String fileName = happenTime + ".pddanr";
        return new File(getCrashReportDir(), fileName);
    }

}
