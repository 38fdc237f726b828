/*
 * Lets the host app supply identity, user, page and session data, metrics upload, logging, report
 * URLs and process launching to the APM code. An implementer must write only getAppId,
 * getAppVersion and getAppName; every other method has a default, mostly an empty value. Several
 * defaults build on the abstract methods or on PapmCore's Application.
 */
package com.valdanor.pinduoduo.apm.common.base;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.params.TrackerWrapper;
import com.valdanor.pinduoduo.apm.common.task.ApmThreadPool;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface PlatformInfo {

    default boolean isEnabled() {
        return true;
    }

    default boolean isReportEnabled() {
        return true;
    }

    default boolean isDebugMode() {
        // Without an override this can change at runtime, as it reads PapmCore's current resumed
        // state.
        return PapmCore.getInstance().isResumed();
    }

    String getAppId();

    default String getCompactAppId() {
        // Removes every dot, e.g. "com.example.app" becomes "comexampleapp"; a null app id gives
        // "".
        String appId = getAppId();
        return appId != null ? appId.replace(".", "") : "";
    }

    default String getDeviceId() {
        Application app = PapmCore.getInstance().getApplication();
        // Until PapmCore has an Application, the fixed literal below is returned instead of a real
        // id.
        if (app != null) return AppUtils.getDeviceId(app);
        else return "1000000000003";
    }

    String getAppVersion();

    String getAppName();

    default String getUserId() {
        return "";
    }

    default String getUid() {
        // Defaults to getUserId, so overriding that one method changes both values.
        return getUserId();
    }

    /** The component that started this process, recorded with each crash and ANR. */
    default String getProcessStartCompName() {
        return "";
    }

    /** The current page's info, kept with crash reports. */
    default Map<String, String> getPageInfo() {
        return null;
    }

    default String getPageLog() {
        return "";
    }

    /** Process data saved with the process state for the exit info report. */
    default Map<String, String> getProcessCustomData() {
        return new HashMap<>();
    }

    default String getSessionId() {
        return "";
    }

    default String getTraceId() {
        return "";
    }

    default String getChannelName() {
        return "UNKNOWN";
    }

    default long getTimeMillis() {
        return System.currentTimeMillis();
    }

    default String getPlatformId() {
        // Defaults to the process name of PapmCore's Application.
        return MemoryUtils.getProcessName(PapmCore.getInstance().getApplication());
    }

    default void reportMetrics(long groupId, Map<String, String> tags, Map<String, String> customAttr, Map<String, Float> money, boolean directly) {
        // When directly is true the upload runs on the calling thread; otherwise it runs later on
        // ApmThreadPool. The four maps are not copied first, so changes made to them after this
        // call returns may be sent.
        if (directly) {
            TrackerWrapper.uploadThunderData(groupId, tags, customAttr, money);
        } else {
            ApmThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    TrackerWrapper.uploadThunderData(groupId, tags, customAttr, money);
                }
            });
        }
    }

    default String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    default String getUserAgent() {
        // Builds "android/<manufacturer>/<model>/<OS release>", taking the model from
        // getDeviceModel so an override of that method shows here too.
        return "android" + "/" + android.os.Build.MANUFACTURER
                + "/" + getDeviceModel() + "/" + android.os.Build.VERSION.RELEASE;
    }

    default Map<String, String> getExtraParams() {
        return new HashMap<>();
    }

    default Map<String, String> getExtraHeaders() {
        return new HashMap<>();
    }

    default void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    default void logInfo(String tag, String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    default void logInfoFormatted(String tag, String format, Object... arg) {
        try {
            // With no arguments the format text is logged as is, so a literal "%" cannot fail; a
            // bad format or argument is sent to logError with an empty message.
            Log.i(tag, (arg == null || arg.length == 0) ? format : String.format(format, arg));
        } catch (Throwable t) {
            logError(tag, "", t);
        }
    }

    default void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    default void logWarn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    default void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    default void logError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    default String getReportUrl(boolean debug) {
        // true selects the https endpoint and false the plain http one.
        return debug ? "https://apm.shop.example/cmt/j.webp" : "http://apm.test-shop.example/cmt/j.webp";
    }

    default Map<String, String> getCustomTags() {
        return null;
    }

    default String getProcessName(Context context) {
        return MemoryUtils.getProcessName(context);
    }

    default Process execCommand(String[] command, String workingDirectory) throws IOException {
        return Runtime.getRuntime().exec(command);
    }

    default ProcessBuilder createProcessBuilder(List<String> command, String workingDirectory) {
        return new ProcessBuilder(command);
    }
}
