/*
 * Adapts the LogDelegate interface onto PLog: every logging method passes its tag, message, format
 * arguments or throwable straight to a PLog call, and the class also serves as its own
 * LoggerProvider. LogServiceImpl registers it as the logger class, and since it keeps no fields,
 * one instance can serve all callers.
 */
package com.valdanor.melnodex.logger;

import com.tencent.mars.xlog.PLog;
import com.valdanor.logger.api.LogDelegate;
import com.valdanor.logger.impl.LoggerProvider;

public class PLogLogger implements LogDelegate, LoggerProvider {
    @Override
    public void verbose(String tag, String msg) {
        // The plain-message overloads call PLog without an argument array.
        PLog.v(tag, msg);
    }

    @Override
    public void verbose(String tag, String msg, Object... obj) {
        // The format string and its arguments go to PLog unchanged; no formatting happens in this
        // class.
        PLog.v(tag, msg, obj);
    }

    @Override
    public void debug(String tag, String msg) {
        PLog.d(tag, msg);
    }

    @Override
    public void debug(String tag, String msg, Object... obj) {
        PLog.d(tag, msg, obj);
    }

    @Override
    public void verbose(String tag, String msg, Throwable tr) {
        PLog.d(tag, msg, tr);
    }

    @Override
    public void info(String tag, String msg) {
        PLog.i(tag, msg);
    }

    @Override
    public void info(String tag, String msg, Object... obj) {
        PLog.i(tag, msg, obj);
    }

    @Override
    public void verbose(String tag, Throwable tr) {
        PLog.i(tag, tr);
    }

    @Override
    public void debug(String tag, String msg, Throwable tr) {
        PLog.i(tag, msg, tr);
    }

    @Override
    public void warn(String tag, String msg) {
        PLog.w(tag, msg);
    }

    @Override
    public void warn(String tag, String msg, Object... obj) {
        PLog.w(tag, msg, obj);
    }

    @Override
    public void debug(String tag, Throwable tr) {
        PLog.w(tag, tr);
    }

    @Override
    public void info(String tag, String msg, Throwable tr) {
        PLog.w(tag, msg, tr);
    }

    @Override
    public void error(String tag, String msg) {
        PLog.e(tag, msg);
    }

    @Override
    public void error(String tag, String msg, Object... obj) {
        PLog.e(tag, msg, obj);
    }

    @Override
    public void info(String tag, Throwable tr) {
        PLog.e(tag, tr);
    }

    @Override
    public void warn(String tag, String msg, Throwable tr) {
        PLog.e(tag, msg, tr);
    }

    @Override
    public LogDelegate getLogDelegate() {
        // The provider and the delegate are the same object, so no separate delegate is ever
        // created.
        return this;
    }

}
