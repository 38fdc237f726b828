package com.valdanor.merchant.log;

import com.valdanor.common.logger.Logger;

/**
 * Thin wrappers over Logger. Error and exception calls both write at warn level.
 */
public class LogUtils {

    public static void logInfo(String tag, String msg, Object... args) {
        Logger.info(tag, msg, args);
    }

    public static void logError(String tag, String msg, Object... args) {
        Logger.warn(tag, msg, args);
    }

    public static void logException(String tag, String msg, Throwable tr) {
        Logger.warn(tag, msg, tr);
    }
}
