package com.melnodex.api;

import android.content.Context;

import com.valdanor.router.Router;

/**
 * Static entry to the log service.
 */
public final class LogHelper {
    public static final String SERVICE_NAME = "LogService";

    private LogHelper() {
    }

    private static ILogService service() {
        return Router.build(SERVICE_NAME).getGlobalService(ILogService.class);
    }

    public static void initLogService(Context context) {
        service().init(context);
    }

    public static void setLogLevel(int level) {
        service().setLogLevel(level);
    }

    public static void setLogToLogcat(boolean enable) {
        service().setLogToLogcat(enable);
    }

    public static void setLogToFile(boolean enable) {
        service().setLogToFile(enable);
    }

    public static void reportException(Throwable throwable) {
        service().reportCatchException(throwable);
    }

    public static void uploadLog(String date, String traceId) {
        service().uploadLog(traceId, date);
    }
}
