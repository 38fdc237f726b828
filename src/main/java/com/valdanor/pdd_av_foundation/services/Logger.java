/*
 * Logging contract with one method per level plus throwable and format-argument variants;
 * LoggerFacade forwards each call to an implementation of it.
 */
package com.valdanor.pdd_av_foundation.services;

public interface Logger {
    void verbose(String tag, String msg);

    void logWithThrowable(String tag, String msg, Throwable throwable);

    void logWithArgs(String tag, String msgFmt, Object... args);

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);
}
