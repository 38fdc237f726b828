package com.valdanor.pinduoduo.log;

import com.melnodex.api.LogHelper;
import com.valdanor.logger.Logger2;

/**
 * Logs a caught exception with its stack and hands it to the log service's exception report.
 */
public final class ExceptionLogger {

    private ExceptionLogger() {
    }

    public static void log(String tag, Throwable throwable) {
        log(tag, "", throwable);
    }

    public static void log(String tag, String message, Throwable throwable) {
        Logger2.e(tag, message, throwable);
        if (throwable != null) {
            LogHelper.reportException(throwable);
        }
    }
}
