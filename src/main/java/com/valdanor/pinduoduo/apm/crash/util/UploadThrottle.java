/*
 * Decides whether a crash, ANR, wrong or xlog report may be uploaded, and records uploads that
 * happen. It keeps per-type state in the default shared preferences: the last event time, its md5,
 * and a JSON map of upload counts keyed by process name. canUpload passes the plugin callback's
 * time window and retry count for the type into checkUploadLimit. Each check sees only what
 * recordUpload last stored.
 */
package com.valdanor.pinduoduo.apm.crash.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.crash.core.CrashPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadThrottle {
    public static boolean canUpload(int type, long happenTime, String md5) {
        return checkUploadLimit(type, happenTime, CrashPlugin.getInstance().getCallback().getTimeLimit(type), CrashPlugin.getInstance().getCallback().getRetryCount(type), md5);
    }

    /**
     * With no stored time, lastHappenTime is 0, so the time check passes once happenTime reaches
     * the window.
     */
    public static boolean checkUploadLimit(int type, long happenTime, long limitPeriod, int previousLimitCount, final String md5) {
        final String typeName = getTypeName(type);
        final SharedPreferences prefs = PapmCore.getInstance().getDefaultPrefs();
        final long lastHappenTime = prefs.getLong("last_" + typeName + "_time_562", 0);
        final String lastMd5 = prefs.getString("last_" + typeName + "_md5_570", "");

        // 相同异常聚合上报
        if (lastMd5.equals(md5)) {
            // For example, a 60000 ms window becomes 1200000 ms when the same md5 repeats.
            limitPeriod *= 20;
        }

        if (happenTime - lastHappenTime < limitPeriod) {
            PapmLogger.logInfo("Papm.Crash.Extra.Utils", "canUploadFrequent upload too frequent.");
            return false;
        }

        final String previousCountStr = prefs.getString("previous_" + typeName + "_count_570", "");

        PapmLogger.logInfo("Papm.Crash.Extra.Utils", type + " : happenTime: " + happenTime +
                " lastHappenTime: " + lastHappenTime + " md5: " + md5 + " lastMd5: " + lastMd5 + " previousCount: " + previousCountStr);

        // Past the time window, missing count data, a process absent from the map, or JSON that
        // cannot be parsed all allow the upload.
        if (TextUtils.isEmpty(previousCountStr)) {
            return true;
        }

        try {
            final JSONObject json = new JSONObject(previousCountStr);
            final String key = AppUtils.getProcessName();
            if (!json.has(key)) {
                return true;
            }
            int count = json.getInt(key);

            // For example, with a retry count of 3, stored counts of 0, 1 and 2 allow the upload,
            // and a count of 3 refuses it.
            return count < previousLimitCount;
        } catch (JSONException e) {
            PapmLogger.logInfoWithThrowable("Papm.Crash.Extra.Utils", "", e);
        }

        return true;
    }

    public static void recordUpload(int type, long happenTime, String md5) {
        final String typeName = getTypeName(type);
        try {
            final SharedPreferences prefs = PapmCore.getInstance().getDefaultPrefs();
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("last_" + typeName + "_time_562", happenTime);
            editor.putString("last_" + typeName + "_md5_570", md5);

            final String previousCountKeyStr = "previous_" + typeName + "_count_570";
            final String previousCountStr = prefs.getString(previousCountKeyStr, "");

            JSONObject json = null;
            if (!TextUtils.isEmpty(previousCountStr)) {
                try {
                    json = new JSONObject(previousCountStr);
                } catch (Throwable tr) {
                    PapmLogger.logInfoWithThrowable("Papm.Crash.Extra.Utils", "", tr);
                }
            }

            // The count starts at 1 for a process that is not already in the stored map; otherwise
            // it is the stored value plus one.
            int count = 1;
            final String key = AppUtils.getProcessName();
            if (json == null || !json.has(key)) {
                json = new JSONObject();
            } else {
                count = json.getInt(key) + 1;
            }

            json.put(key, count);
            // commit writes synchronously, so the new time, md5 and count are saved together
            // before the method returns.
            editor.putString(previousCountKeyStr, json.toString()).commit();
        } catch (Exception e) {
            PapmLogger.logInfoWithThrowable("Papm.Crash.Extra.Utils", "", e);
        }
    }

    /**
     * Returns the first keyword that the process name contains, checked in array order, or "main"
     * if none match. For example, a name containing both "titan" and "support" gives "titan".
     */
    public static String getProcessType(String processName) {
        String[] processType = {"ant", "titan", "support", "damon", "dexopt", "lifecycle"};

        for (String type : processType) {
            if (processName.contains(type)) {
                return type;
            }
        }
        return "main";
    }

    /**
     * Unknown codes give an empty name, so they all share one set of preference keys that has an
     * empty type segment.
     */
    public static String getTypeName(int type) {
        if (type == 1) {
            return "crash";
        } else if (type == 2) {
            return "anr";
        } else if (type == 3) {
            return "wrong";
        } else if (type == 4) {
            return "xlog";
        }
        return "";
    }
}
