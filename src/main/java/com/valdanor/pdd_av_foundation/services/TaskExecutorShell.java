/*
 * A singleton that posts tasks and creates main handlers through a MessageDispatcher. The
 * dispatcher class comes from ImplRegistry.taskExecutorImpl, or from the singleton's implClass
 * when the registry field is null. The instance is created on first use and then kept. Without
 * one, each method sends an error code and logs under its own tag, and the task or callback is
 * dropped.
 */
package com.valdanor.pdd_av_foundation.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TaskExecutorShell {
    private static volatile TaskExecutorShell instance;

    @Nullable
    private MessageDispatcher impl;

    @Nullable
    private Class<? extends MessageDispatcher> implClass;

    /**
     * The argument becomes the log tag, so each missing-impl line names the operation that was
     * lost, for example "uiTaskDelay".
     */
    private void reportMissingImpl(String methodName) {
        ErrorReporter.reportErrorCode("error_interface_no_impl");
        LoggerFacade.getInstance().info(methodName, "no impl");
    }

    /**
     * Because this is public and static, it can also build a separate dispatcher that the
     * singleton does not cache. The registry field takes priority over implClass, and getInstance
     * is called only when the registry field is null.
     */
    @Nullable
    public static MessageDispatcher createImpl() {
        Class<? extends MessageDispatcher> clazz = ImplRegistry.taskExecutorImpl;
        if (clazz == null) {
            clazz = getInstance().implClass;
        }
        if (clazz != null) {
            try {
                return clazz.newInstance();
            } catch (Exception e) {
                LoggerFacade.getInstance().logWithThrowable("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    @NonNull
    public static TaskExecutorShell getInstance() {
        if (instance == null) {
            synchronized (TaskExecutorShell.class) {
                if (instance == null) {
                    instance = new TaskExecutorShell();
                }
            }
        }

        return instance;
    }

    @Nullable
    public MessageDispatcher.Handle createMainHandler(@NonNull MessageDispatcher.Callback callback) {
        ensureImpl();
        if (impl != null) {
            return impl.register(callback);
        } else {
            reportMissingImpl("newMainHandler");
            return null;
        }
    }

    /**
     * A dropped task's Runnable never runs, because nothing is queued for an implementation that
     * loads later.
     */
    public void postComputeTask(String taskName, Runnable task) {
        ensureImpl();
        if (impl != null) {
            impl.postTask(taskName, task);
        } else {
            reportMissingImpl("computeTask");
        }
    }

    public void postUiTask(String taskName, Runnable task) {
        ensureImpl();
        if (impl != null) {
            impl.postUiTask(taskName, task);
        } else {
            reportMissingImpl("uiTask");
        }
    }

    /**
     * delayMs is passed to postDelayedTask unchanged, and no range check is made here.
     */
    public void postUiTaskDelayed(String taskName, Runnable task, long delayMs) {
        ensureImpl();
        if (impl != null) {
            impl.postDelayedTask(taskName, task, delayMs);
        } else {
            reportMissingImpl("uiTaskDelay");
        }
    }

    private void ensureImpl() {
        if (impl == null) {
            impl = createImpl();
        }
    }

    private TaskExecutorShell() {
    }
}
