/*
 * Static logging facade: each call resolves a LoggerProvider, asks it for a LogDelegate and
 * forwards the tag, message, format arguments or throwable. The short aliases v, d, i, w, e, logI,
 * logE, logW, warnFormat and errorFormat route to the long-named methods. The provider class comes
 * from LoggerBootstrap. On first use, getLogger instantiates and caches that class. If no class is
 * set or creation fails, a new DefaultLoggerProvider serves that single call.
 */
package com.valdanor.logger;

import android.util.Log;
import com.valdanor.logger.impl.DefaultLoggerProvider;
import com.valdanor.logger.impl.LoggerProvider;

public class Logger2 {

    private Logger2(){

    }

    /**
     * getLogDelegate is called on every log call. A provider that builds a new delegate each time,
     * as DefaultLoggerProvider does, therefore allocates one per message.
     */
    public static void verbose(String tag, String logMsg) {
        getLogger().getLogDelegate().verbose(tag, logMsg);
    }

    public static void info(String tag, String logMsg) {
        getLogger().getLogDelegate().info(tag, logMsg);
    }

    public static void debug(String tag, String logMsg) {
        getLogger().getLogDelegate().debug(tag, logMsg);
    }

    /**
     * Java picks a non-varargs overload first, so a call with only tag and message binds to the
     * two-argument version. This one is used only when extra arguments are passed.
     */
    public static void verbose(String tag, String logMsg, Object... args) {
        getLogger().getLogDelegate().verbose(tag, logMsg, args);
    }

    public static void info(String tag, String logMsg, Object... args) {
        getLogger().getLogDelegate().info(tag, logMsg, args);
    }

    public static void debug(String tag, String logMsg, Object... args) {
        getLogger().getLogDelegate().debug(tag, logMsg, args);
    }

    public static void warn(String tag, String logMsg) {
        getLogger().getLogDelegate().warn(tag, logMsg);
    }

    public static void error(String tag, String logMsg) {
        getLogger().getLogDelegate().error(tag, logMsg);
    }

    public static void warn(String tag, String logMsg, Object... args) {
        getLogger().getLogDelegate().warn(tag, logMsg, args);
    }

    public static void error(String tag, String logMsg, Object... args) {
        getLogger().getLogDelegate().error(tag, logMsg, args);
    }

    /**
     * A Throwable third argument selects this overload over the varargs one, so the throwable
     * reaches the delegate as a throwable, not as a format argument.
     */
    public static void verbose(String tag, String logMsg, Throwable throwable) {
        getLogger().getLogDelegate().verbose(tag, logMsg, throwable);
    }

    public static void verbose(String tag, Throwable throwable) {
        getLogger().getLogDelegate().verbose(tag, throwable);
    }

    public static void info(String tag, Throwable throwable) {
        getLogger().getLogDelegate().info(tag, throwable);
    }

    public static void info(String tag, String logMsg, Throwable throwable) {
        getLogger().getLogDelegate().info(tag, logMsg, throwable);
    }

    public static void debug(String tag, Throwable throwable) {
        getLogger().getLogDelegate().debug(tag, throwable);
    }

    public static void debug(String tag, String logMsg, Throwable throwable) {
        getLogger().getLogDelegate().debug(tag, logMsg, throwable);
    }

    public static void warn(String tag, String logMsg, Throwable throwable) {
        getLogger().getLogDelegate().warn(tag, logMsg, throwable);
    }

    /**
     * LogDelegate has no warn overload that takes only a throwable, so the throwable is turned
     * into its stack-trace text and sent as the message.
     */
    public static void warn(String tag, Throwable throwable) {
        getLogger().getLogDelegate().warn(tag, Log.getStackTraceString(throwable));
    }

    /**
     * LogDelegate has no error overload that takes a throwable, so the throwable reaches the
     * two-argument error as stack-trace text.
     */
    public static void error(String tag, Throwable throwable) {
        getLogger().getLogDelegate().error(tag, Log.getStackTraceString(throwable));
    }

    public static void v(String tag, String logMsg) {
        verbose(tag, logMsg);
    }

    public static void d(String tag, String logMsg) {
        debug(tag, logMsg);
    }

    public static void i(String tag, String logMsg) {
        info(tag, logMsg);
    }

    public static void w(String tag, String logMsg) {
        warn(tag, logMsg);
    }

    public static void e(String tag, String logMsg) {
        error(tag, logMsg);
    }

    public static void logI(String tag, String logMsg) {
        info(tag, logMsg);
    }

    public static void logE(String tag, String logMsg) {
        error(tag, logMsg);
    }

    public static void v(String tag, String logMsg, Object... args) {
        verbose(tag, logMsg, args);
    }

    public static void d(String tag, String logMsg, Object... args) {
        debug(tag, logMsg, args);
    }

    public static void d(String tag, String logMsg, Throwable throwable) {
        debug(tag, logMsg, throwable);
    }

    public static void i(String tag, String logMsg, Object... args) {
        info(tag, logMsg, args);
    }

    public static void i(String tag, String logMsg, Throwable throwable) {
        info(tag, logMsg, throwable);
    }

    public static void w(String tag, String logMsg, Object... args) {
        warn(tag, logMsg, args);
    }

    public static void w(String tag, String logMsg, Throwable throwable) {
        warn(tag, logMsg, throwable);
    }

    public static void e(String tag, String logMsg, Object... args) {
        error(tag, logMsg, args);
    }

    /**
     * Message and throwable are joined into one string with a newline between them. For example,
     * "save failed" plus an IOException becomes "save failed", a line break, then that exception's
     * stack trace, all logged through error(tag, msg).
     */
    public static void e(String tag, String logMsg, Throwable throwable) {
        error(tag, logMsg + "\n" + Log.getStackTraceString(throwable));
    }

    public static void logI(String tag, String logMsg, Object... args) {
        info(tag, logMsg, args);
    }

    public static void logW(String tag, String logMsg, Throwable throwable) {
        warn(tag, logMsg, throwable);
    }

    public static void logE(String tag, String logMsg, Object... args) {
        error(tag, logMsg, args);
    }

    /**
     * This follows the same path as warn with arguments: the format and args go to the delegate
     * unformatted, and the delegate applies them.
     */
    public static void warnFormat(String tag, String format, Object... args) {
        warn(tag, format, args);
    }

    public static void errorFormat(String tag, String format, Object... args) {
        error(tag, format, args);
    }

    /**
     * Created by getInstance on first use; it holds the configured provider class and the cached
     * provider.
     */
    private static volatile Logger2 instance;

    static Logger2 getInstance() {
        if (instance == null) {
            instance = new Logger2();
        }
        return instance;
    }

    /**
     * Set through LoggerBootstrap and read only while no provider is cached, so changing it after
     * a provider is cached has no effect.
     */
    private Class<? extends LoggerProvider> loggerClass;
    /**
     * Stays null while creation yields nothing, so every log call retries createLogger until one
     * succeeds.
     */
    private LoggerProvider logger;

    void setLoggerClass(Class<? extends LoggerProvider> loggerClass){
        this.loggerClass = loggerClass;
    }

    /**
     * When loggerClass is unset, createLogger returns null and nothing is cached. A class set
     * later still takes effect on the next call.
     */
    private static LoggerProvider getLogger() {
        LoggerProvider loggerProvider = getInstance().logger;
        if (loggerProvider == null) {
            loggerProvider = createLogger();
            getInstance().logger = loggerProvider;
        }

        // A fresh default provider is used while no custom one could be created
        return (loggerProvider == null) ? new DefaultLoggerProvider() : loggerProvider;
    }

    /**
     * Returns null both when no class is set and when newInstance throws, for example if the class
     * lacks an accessible no-argument constructor. The failure goes straight to android.util.Log,
     * not through this facade.
     */
    private static LoggerProvider createLogger() {
        Class<? extends LoggerProvider> loggerClass = getInstance().loggerClass;
        if (loggerClass != null) {
            try {
                return loggerClass.newInstance();
            } catch (Exception e) {
                Log.e("Acme.Logger", "", e);
                return null;
            }
        }
        return null;
    }

}
