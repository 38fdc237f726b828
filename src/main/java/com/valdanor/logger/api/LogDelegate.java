/*
 * The sink that Logger2 forwards every call to. Each of the five levels takes a plain message or a
 * format with arguments, and some levels also take a throwable. There is no warn or error variant
 * taking only a throwable, and no error variant taking a message and a throwable, so Logger2 folds
 * those into message text before calling here.
 */
package com.valdanor.logger.api;

public interface LogDelegate {
    void verbose(String tag, String logMsg);
    void info(String tag, String logMsg);
    void debug(String tag, String logMsg);
    void warn(String tag, final String logMsg);
    void error(final String tag, final String logMsg);

    void verbose(String tag, final String logMsg, final Object... args);
    void info(String tag, final String logMsg, final Object... args);
    void debug(String tag, final String logMsg, final Object... args);
    void warn(String tag, final String logMsg, final Object... args);
    void error(final String tag, final String logMsg, final Object... args);

    void verbose(String tag, Throwable e);
    void info(String tag, Throwable e);
    void debug(String tag, Throwable e);

    void verbose(String tag, final String logMsg, final Throwable e);
    void info(String tag, final String logMsg, final Throwable e);
    void debug(String tag, final String logMsg, final Throwable e);
    void warn(String tag, final String logMsg, final Throwable e);
}
