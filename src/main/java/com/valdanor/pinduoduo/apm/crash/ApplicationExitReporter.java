/*
 * Reports, once per launch, why the app's previous process ended, using the platform's historical
 * exit records from API 30. The previous process id and the time of the last report are kept in
 * the default shared preferences, so each run reads the prior pid and writes its own for the next
 * run. A record that passes several filters is packed into two insertion-ordered maps. The maps
 * are sent on the APM thread pool and also handed to the crash callback.
 */
package com.valdanor.pinduoduo.apm.crash;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.apm.common.task.ApmThreadPool;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.crash.config.ExitInfoReporter;
import com.valdanor.pinduoduo.apm.crash.core.CrashPlugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xmg.mobilebase.privacy.SecurityReinforceForCommon;


public class ApplicationExitReporter {

    public static boolean isBeforeOreo() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    public static void reportLastExitInfo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        SharedPreferences prefs = PapmCore.getInstance().getDefaultPrefs();
        Application application = PapmCore.getInstance().getApplication();
        int lastPid = prefs.getInt("last_process_pid", 0);
        PapmLogger.logInfo("Papm.ApplicationExitInfo", "last process pid: " + lastPid);
        // The current pid is written synchronously with commit, before any early return, so the
        // next launch finds this process even when this run reports nothing.
        prefs.edit().putInt("last_process_pid", Process.myPid()).commit();
        // State is saved whenever exit tracing is on in the main process, even on a first launch
        // with no earlier pid.
        if (CrashPlugin.getInstance().getCallback().isExitInfoTraceEnabled() && PapmCore.getInstance().isMainProcess()) {
            ExitInfoReporter.getInstance().saveProcessState();
        }
        // 0 is the default when no pid was ever stored, so there is no earlier process to look up.
        if (lastPid == 0 ) {
            return;
        }
        ActivityManager activityManager = (ActivityManager) SecurityReinforceForCommon.getSystemService(application, Context.ACTIVITY_SERVICE);
        List<ApplicationExitInfo> applicationExitInfoList = null;
        try {
            // At most one record is requested for that pid. Any exception is swallowed and handled
            // like an empty result.
            applicationExitInfoList = activityManager.getHistoricalProcessExitReasons(application.getPackageName(), lastPid, 1);
        } catch (Throwable throwable) {
        }
        if (null == applicationExitInfoList || applicationExitInfoList.isEmpty()) {
            PapmLogger.logInfo("Papm.ApplicationExitInfo", "applicationExitInfo is not exit.");
            return;
        }
        ApplicationExitInfo applicationExitInfo = applicationExitInfoList.get(0);
        if (null == applicationExitInfo){
            PapmLogger.logInfo("Papm.ApplicationExitInfo", "applicationExitInfo is null.");
            return;
        }
        PapmLogger.logInfo("Papm.ApplicationExitInfo", "applicationExitInfo:\n" + applicationExitInfo.toString());
        long lastExitInfoReportTime = prefs.getLong("process_exit_info_report_time", 0);
        long exitInfoTimeStamp = System.currentTimeMillis();
        // Nothing is sent if the last report was under 120000 ms (two minutes) ago by the current
        // clock. The check uses the stored report time, not the exit's own timestamp.
        if (exitInfoTimeStamp - lastExitInfoReportTime < 2 * 60 * 1000) {
            PapmLogger.logInfo("Papm.ApplicationExitInfo", "process exit too frequent, return");
            return;
        }
        // Reason code 10 is skipped; the log text names it as a user-requested exit.
        if (applicationExitInfo.getReason() == 10) {
            PapmLogger.logInfo("Papm.ApplicationExitInfo", "reason user requested, return");
            return;
        }
        if (!PapmCore.getInstance().isMainProcess()) {
            PapmLogger.logInfo("Papm.ApplicationExitInfo", "not main thread, not upload, return");
            return;
        }

        String description = applicationExitInfo.getDescription();
        // A null or empty description passes this filter and is reported.
        if (!TextUtils.isEmpty(description) && description.startsWith("scheduleCrash for") && description.endsWith("failed")) {
            PapmLogger.logInfo("Papm.ApplicationExitInfo", "scheduleCrash for xxx failed., return");
            return;
        }
        // The report time is stored only after every filter passes, so a skipped exit does not
        // restart the two-minute window.
        prefs.edit().putLong("process_exit_info_report_time", exitInfoTimeStamp).apply();
        final Map<String, String> stats = new LinkedHashMap<>();
        stats.put("processName", AppUtils.getProcessName());
        stats.put("reason", String.valueOf(applicationExitInfo.getReason()));
        stats.put("status", String.valueOf(applicationExitInfo.getStatus()));
        stats.put("importance", String.valueOf(applicationExitInfo.getImportance()));
        stats.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        final Map<String, String> infos = new LinkedHashMap<>();
        infos.put("description", applicationExitInfo.getDescription());
        infos.put("timeStamp", String.valueOf(applicationExitInfo.getTimestamp()));
        infos.put("detailInfo", applicationExitInfo.toString());
        infos.put("brand", AppUtils.getBrand());
        // The custom report and onProcessExit run on a pool thread, while onExitInfoReported below
        // runs at once on the caller's thread. That callback can therefore receive the maps before
        // the report is sent, and errors inside the task are only logged.
        ApmThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashPlugin.getInstance().getCallback().reportCustom(70058, stats, infos);
                    if (CrashPlugin.getInstance().getCallback().isExitInfoTraceEnabled() && PapmCore.getInstance().isMainProcess()) {
                        ExitInfoReporter.getInstance().onProcessExit(applicationExitInfo);
                    }
                } catch (Throwable throwable) {
                    PapmLogger.logInfoWithThrowable("Papm.ApplicationExitInfo", "ApplicationExitInfo error.", throwable);
                }
            }
        });
        CrashPlugin.getInstance().getCallback().onExitInfoReported(stats, infos);
    }
}
