package com.valdanor.pinduoduo.log;

import com.valdanor.logger.Logger2;

/**
 * Logs a caught exception with its stack trace at error level.
 */
public final class ExceptionLogger {
    private ExceptionLogger() {
    }

    public static void log(String tag, Throwable throwable) {
        log(tag, throwable == null ? "" : String.valueOf(throwable.getMessage()), throwable);
    }

    public static void log(String tag, String message, Throwable throwable) {
        Logger2.error(tag, message, throwable);
    }
}
