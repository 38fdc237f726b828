/*
 * Uploads one crash record from a crash-reporting process and then ends that process.
 * onStartCommand passes each intent to IntentService, which runs onHandleIntent on its worker
 * thread. When asked, onStartCommand also schedules a brief delayed foreground notification on a
 * shared handler. onHandleIntent accepts only the crash-report action and calls reportCrash, which
 * loads the crash JSON from an extra or a file, applies the upload throttle, uploads the JSON and
 * deletes the file on success. Each early exit and both upload callbacks end in stopProcess.
 */
package com.valdanor.pinduoduo.apm.crash.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.apm.common.base.StateListener;
import com.valdanor.pinduoduo.apm.common.params.ReportUploader;
import com.valdanor.pinduoduo.apm.common.task.ApmThreadPool;
import com.valdanor.pinduoduo.apm.crash.activity.EmptyActivity;
import com.valdanor.pinduoduo.apm.crash.core.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.core.CrashProcessor;
import com.valdanor.pinduoduo.apm.crash.data.CrashRecord;
import com.valdanor.pinduoduo.apm.crash.util.UploadThrottle;
import com.valdanor.pinduoduo.executor.SafeHandler;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.File;

import org.json.JSONObject;

/**
 * 上报崩溃信息后退出进程
 */
public class CrashReportIntentService extends IntentService {

    private static final String TAG = "Papm.Crash.Report.Service";
    /**
     * Only intents carrying this action are reported; onHandleIntent ends the process for any
     * other action.
     */
    private static final String ACTION_CRASH_REPORT = "papm.crash.service.action.crashReport";
    /**
     * Extra key under which the parcelable CrashRecord arrives.
     */
    private static final String EXTRA_CRASH_INTENT = "crashIntent";

    /**
     * Assigned only when a foreground notification is requested; holds the shared APM handler that
     * runs the delayed show-then-stop task.
     */
    private SafeHandler handler;

    public CrashReportIntentService() {
        super("CrashReportIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PapmLogger.logInfo(TAG, "onCreate.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The super call queues the intent for onHandleIntent on the IntentService worker thread;
        // the code below only adds the optional foreground step.
        super.onStartCommand(intent, flags, startId);
        // A null intent carries no crash, so the process is ended at once.
        if (intent == null) {
            stopProcess();
            // START_NOT_STICKY keeps the system from recreating the service with a null intent
            // after the process ends.
            return START_NOT_STICKY;
        }
        boolean needForeground = intent.getBooleanExtra("isStartForeground", false);
        if (needForeground) {
            handler = ApmThreadPool.getInstance().getPapmHandler();
            // The notification is shown and removed at once, after 3000 ms on API 27 (O_MR1) and
            // below, or after 8000 ms on newer releases.
            handler.postTaskDelayed("CrashReportIntentService#startForeground", new Runnable() {
                @Override
                public void run() {
                    showForegroundNotification();
                    stopForegroundNotification();
                }
            }, Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 ? 3000L : 8000L);
        }
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            stopProcess();
            return;
        }
        String action = intent.getAction();
        if (!ACTION_CRASH_REPORT.equals(action)) {
            stopProcess();
            return;
        }
        reportCrash(intent);
    }

    /**
     * Takes the crash JSON either from the inline crashInfo string extra when hasCrashInfo is
     * true, or from the file the CrashRecord points to; only the file path leaves a file to delete
     * later.
     */
    private void reportCrash(Intent intent) {
        try {
            final CrashRecord crashInfo = intent.getParcelableExtra(EXTRA_CRASH_INTENT);
            if (crashInfo == null) {
                PapmLogger.logInfo(TAG, "crash intent is null ");
                stopProcess();
                return;
            }

            File file = null;
            JSONObject jsonObject = null;
            boolean hasCrashInfo = intent.getBooleanExtra("hasCrashInfo", false);
            PapmLogger.logInfo(TAG, "extraHasCrashInfo: " + hasCrashInfo);
            if (hasCrashInfo) {
                String crashInfoStr = intent.getStringExtra("crashInfo");
                if (!TextUtils.isEmpty(crashInfoStr)) {
                    jsonObject = new JSONObject(crashInfoStr);
                }
            } else {
                String filePath = crashInfo.getFilePath();
                if (!TextUtils.isEmpty(filePath)) {
                    file = new File(filePath);
                    jsonObject = CrashProcessor.readCrashFile(file);
                }
            }
            if (jsonObject == null) {
                PapmLogger.logInfo(TAG, "read json obj is null ");
                stopProcess();
                return;
            }

            // The nested content.crashInfoBase.crashTime is scaled by 1000, so a stored 12 becomes
            // 12000; a missing nested object makes these chains throw, and the exception lands in
            // the catch below.
            final long crashTime = jsonObject.optJSONObject("content").optJSONObject("crashInfoBase").optLong("crashTime") * 1000;
            final String md5 = jsonObject.optJSONObject("content").optJSONObject("appBase").optJSONObject("otherData").optString("crashStackMd5");
            // java crash
            final int exceptionType = 1;
            // The throttle weighs the type, time and stack MD5 against the record's upload
            // interval and maximum count; a rejected crash has its file, if any, deleted before
            // the process ends.
            if (!UploadThrottle.checkUploadLimit(exceptionType, crashTime, crashInfo.getUploadInterval(), crashInfo.getMaxUploadCount(), md5)) {
                PapmLogger.logInfo(TAG, "uploadCrash can not upload frequent, return. crashTime: " + crashTime + " currentTime: " + CrashPlugin.getElapsedTime());
                if (file != null) {
                    SensitiveApiGuard.deleteFile(file);
                }
                stopProcess();
                return;
            }

            // Effectively final copy for the callback; it is null when the JSON came from the
            // extra.
            final File crashFile = file;
            boolean reportImediately = crashInfo.isReportImmediately();
            // Success deletes the crash file and records the upload so later throttle checks count
            // it; failure keeps the file and only ends the process.
            ReportUploader.upload(jsonObject, new StateListener() {
                @Override
                public void onFinish() {
                    PapmLogger.logInfo(TAG, "upload crash success");
                    if (crashFile != null) {
                        SensitiveApiGuard.deleteFile(crashFile);
                    }

                    UploadThrottle.recordUpload(exceptionType, crashTime, md5);
                    stopProcess();
                }

                @Override
                public void onError(int ec, String em) {
                    PapmLogger.logInfo(TAG, "upload java crash failed " + em);
                    stopProcess();
                }
            }, reportImediately);
        } catch (Throwable e) {
            PapmLogger.logInfo(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Hands the runtime to SensitiveApiGuard.exitRuntime with status 0; the early exits and both
     * upload callbacks funnel here.
     */
    private void stopProcess() {
        SensitiveApiGuard.exitRuntime(Runtime.getRuntime(), 0);
    }

    /**
     * Builds a notification whose tap opens EmptyActivity and promotes the service to the
     * foreground with it; a failing startForeground is printed and ignored.
     */
    private void showForegroundNotification() {
        Intent notificationIntent = new Intent(this, EmptyActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        createNotificationChannel("");
        Notification notification = new NotificationCompat.Builder(this, "")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("拼多多")
                .setContentText("应用运行中")
                .setContentIntent(pendingIntent)
                .build();
        try {
            startForeground(19901020, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the foreground state together with its notification; it runs right after the show
     * step, so the notification appears only for a moment.
     */
    private void stopForegroundNotification() {
        try {
            stopForeground(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses an existing channel with this id or creates one with IMPORTANCE_NONE, then registers
     * it; with no NotificationManager nothing happens, and each failing system call is printed and
     * ignored.
     */
    private void createNotificationChannel(String channelId) {
        NotificationManager notificationManager = (NotificationManager) SensitiveApiGuard.getSystemService(this, Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        NotificationChannel channel = null;
        try {
            channel = notificationManager.getNotificationChannel(channelId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (channel == null) {
            channel = new NotificationChannel(channelId, "其他通知", NotificationManager.IMPORTANCE_NONE);
        }

        try {
            notificationManager.createNotificationChannel(channel);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
