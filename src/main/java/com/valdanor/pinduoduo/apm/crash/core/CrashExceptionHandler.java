/*
 * Installed as a thread's uncaught-exception handler, it marks a crash on CrashPlugin, passes the
 * exception and the registered callbacks to CrashProcessor, and then hands the same exception to
 * the wrapped default handler. Repeat calls for the same thread, and any call after this instance
 * has seen an OutOfMemoryError, return early. A static flag shared by all instances makes a
 * handler that meets a second OutOfMemoryError exit the runtime.
 */
package com.valdanor.pinduoduo.apm.crash.core;

import com.valdanor.pinduoduo.apm.callback.ExceptionCallback;
import com.valdanor.pinduoduo.apm.common.PapmLogger;

import java.util.Set;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "Papm.ExceptionHandler";

    private volatile long crashedThreadId = -1;

    private volatile boolean dontReportSpecified = false;
    private static volatile boolean handlingOom = false;

    private Set<ExceptionCallback> listeners;
    private Thread.UncaughtExceptionHandler defaultHandler;

    CrashExceptionHandler(Thread.UncaughtExceptionHandler handler, Set<ExceptionCallback> listeners) {
        this.defaultHandler = handler;
        this.listeners = listeners;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        CrashPlugin.getInstance().markCrashHappened();
        // An early return skips both CrashProcessor and the default handler, so only the first
        // report reaches either of them.
        if (crashedThreadId == thread.getId() || dontReportSpecified) {
            PapmLogger.logInfoWithThrowable(TAG, "uncaughtException happen but crashed before, isoom: " +
                    dontReportSpecified, ex);
            return;
        }

        try {
            dontReportSpecified = "java.lang.OutOfMemoryError".equals(ex.getClass().getName());
            if (dontReportSpecified) {
                if (handlingOom) {
                    PapmLogger.logInfo(TAG, "uncaughtException recursive oom. Terminate VM!");
                    SensitiveApiGuard.exitRuntime(Runtime.getRuntime(), 1);
                } else {
                    handlingOom = true;
                }

            }
            PapmLogger.logInfo(TAG, "uncaughtException is oom: " +
                    dontReportSpecified);
        } catch (Throwable t) {
            PapmLogger.logInfoWithThrowable(TAG, "uncaughtException error", t);
        }

        // This is recorded before processing, so a crash thrown on the same thread inside
        // onJvmCrashHappened takes the early return above and does not recurse.
        crashedThreadId = thread.getId();

        CrashProcessor.onJvmCrashHappened(thread, ex, listeners, dontReportSpecified);

        defaultHandler.uncaughtException(thread, ex);
    }

}
