/*
 * Static logging front end that forwards each call to the PlatformInfo logger held by PapmCore. It
 * drops the message when no logger has been set, so it can be called before init. Levels are
 * shifted on the way: logDebug calls the platform's logWarn, and logWarn calls its logError. The
 * logInfo variants map to logInfo and logInfoFormatted.
 */
package com.valdanor.pinduoduo.apm.common;

import com.valdanor.pinduoduo.apm.common.base.PlatformInfo;

public class PapmLogger {

    public static void logInfo(String tag, String msg) {
        PlatformInfo logger = PapmCore.getInstance().getLogger();
        if (logger != null) {
            logger.logInfo(tag, msg);
        }
    }

    public static void logInfoWithThrowable(String tag, String msg, Throwable throwable) {
        PlatformInfo logger = PapmCore.getInstance().getLogger();
        if (logger != null) {
            logger.logInfo(tag, msg, throwable);
        }
    }

    /**
     * The format string and args pass through unchanged; formatting is left to logInfoFormatted.
     */
    public static void logInfoFormat(String tag, String msg, Object... args) {
        PlatformInfo logger = PapmCore.getInstance().getLogger();
        if (logger != null) {
            logger.logInfoFormatted(tag, msg, args);
        }
    }

    /**
     * Calls the platform's logWarn, one level above this method's name.
     */
    public static void logDebug(String tag, String msg) {
        PlatformInfo logger = PapmCore.getInstance().getLogger();
        if (logger != null) {
            logger.logWarn(tag, msg);
        }
    }

    public static void logDebugWithThrowable(String tag, String msg, Throwable throwable) {
        PlatformInfo logger = PapmCore.getInstance().getLogger();
        if (logger != null) {
            logger.logWarn(tag, msg, throwable);
        }
    }

    public static void logWarn(String tag, String msg) {
        PlatformInfo logger = PapmCore.getInstance().getLogger();
        if (logger != null) {
            logger.logError(tag, msg);
        }
    }

    public static void logWarnWithThrowable(String tag, String msg, Throwable throwable) {
        PlatformInfo logger = PapmCore.getInstance().getLogger();
        if (logger != null) {
            logger.logError(tag, msg, throwable);
        }
    }

}
