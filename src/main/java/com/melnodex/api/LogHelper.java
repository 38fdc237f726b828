package com.melnodex.api;

import android.content.Context;

import com.valdanor.router.Router;

/**
 * Static access to the log service ("LogService").
 */
public final class LogHelper {

    private LogHelper() {
    }

    private static ILogService service() {
        return Router.build("LogService").getGlobalService(ILogService.class);
    }

    public static void initLogService(Context context) {
        ILogService s = service();
        if (s != null) {
            s.init(context);
        }
    }

    public static void setLogLevel(int level) {
        ILogService s = service();
        if (s != null) {
            s.setLogLevel(level);
        }
    }

    public static void setLogToLogcat(boolean enable) {
        ILogService s = service();
        if (s != null) {
            s.setLogToLogcat(enable);
        }
    }

    public static void setLogToFile(boolean enable) {
        ILogService s = service();
        if (s != null) {
            s.setLogToFile(enable);
        }
    }

    public static void reportException(Throwable throwable) {
        ILogService s = service();
        if (s != null) {
            s.reportCatchException(throwable);
        }
    }

    /** Uploads the log files of {@code date}, tagged with {@code traceId}. */
    public static void uploadLog(String date, String traceId) {
        ILogService s = service();
        if (s != null) {
            s.uploadLog(traceId, date);
        }
    }
}
