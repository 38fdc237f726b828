/*
 * Thin static wrappers over Logger2: info messages go to info, while both error and exception
 * logging go to Logger2.warn.
 */
package com.valdanor.merchant.log;

import com.valdanor.logger.Logger2;

public class LogUtils {

    public static void logInfo(String tag, String msg, Object... args) {
        Logger2.info(tag, msg, args);
    }

    public static void logError(String tag, String msg, Object... args) {
        Logger2.warn(tag, msg, args);
    }

    public static void logException(String tag, String msg, Throwable tr) {
        Logger2.warn(tag, msg, tr);
    }
}
