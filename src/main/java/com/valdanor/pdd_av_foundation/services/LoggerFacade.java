/*
 * Singleton that forwards each log call to a Logger created by reflection from
 * ImplRegistry.reservedImpl on first use. Every public method first makes sure the delegate exists
 * and then forwards to it. When there is no delegate, the method reports "error_interface_no_impl"
 * through ErrorReporter and an info call instead. The instance itself is created lazily with
 * double-checked locking.
 */
package com.valdanor.pdd_av_foundation.services;

public class LoggerFacade {
    /**
     * Declared volatile so that a thread passing the unlocked null check sees a fully constructed
     * instance published by another thread.
     */
    private static volatile LoggerFacade instance;
    private Logger delegate;

    public static LoggerFacade getInstance() {
        if (instance == null) {
            synchronized (LoggerFacade.class) {
                if (instance == null) {
                    instance = new LoggerFacade();
                }
            }
        }

        return instance;
    }

    /**
     * Returns null when the registry entry is empty or instantiation throws, and the failure is
     * passed to logWithThrowable.
     */
    private Logger createDelegate() {
        Logger delegate = null;
        if (ImplRegistry.reservedImpl != null) {
            try {
                delegate = (Logger) ImplRegistry.reservedImpl.newInstance();
            } catch (Exception e) {
                logWithThrowable("Pdd.Logger", "", e);
            }
        }

        return delegate;
    }

    /**
     * The delegate stays null until creation succeeds, so each log call tries creation again until
     * a registry entry works.
     */
    private void ensureDelegate() {
        if (delegate == null) {
            delegate = createDelegate();
        }
    }

    private void reportMissingDelegate() {
        ErrorReporter.reportErrorCode("error_interface_no_impl");
        info("LoggerShell", "no impl");
    }

    public void verbose(String tag, String msg) {
        ensureDelegate();
        if (delegate != null) {
            delegate.verbose(tag, msg);
        } else {
            reportMissingDelegate();
        }

    }

    public void debug(String tag, String msg) {
        ensureDelegate();
        if (delegate != null) {
            delegate.debug(tag, msg);
        } else {
            reportMissingDelegate();
        }

    }

    public void info(String tag, String msg) {
        ensureDelegate();
        if (delegate != null) {
            delegate.info(tag, msg);
        } else {
            reportMissingDelegate();
        }

    }

    public void warn(String tag, String msg) {
        ensureDelegate();
        if (delegate != null) {
            delegate.warn(tag, msg);
        } else {
            reportMissingDelegate();
        }

    }

    public void error(String tag, String msg) {
        ensureDelegate();
        if (delegate != null) {
            delegate.error(tag, msg);
        } else {
            reportMissingDelegate();
        }

    }

    public void logWithThrowable(String tag, String msg, Throwable tr) {
        ensureDelegate();
        if (delegate != null) {
            delegate.logWithThrowable(tag, msg, tr);
        } else {
            reportMissingDelegate();
        }

    }

    /**
     * Passes the varargs array on unchanged, so formatting is left entirely to the delegate.
     */
    public void logWithArgs(String tag, String msgFmt, Object... args) {
        ensureDelegate();
        if (delegate != null) {
            delegate.logWithArgs(tag, msgFmt, args);
        } else {
            reportMissingDelegate();
        }

    }
}
