/*
 * Supplies two executors behind a lazily created, double-checked singleton: one runs each command
 * directly on the calling thread, and the other posts each command to ThreadPoolManager as a Tool
 * work task tagged "foundation".
 */
package com.valdanor.pinduoduo.arch.foundation.concurrent;

import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.concurrent.Executor;

/**
 * @hide
 */
public class ExecutorFactory {
    private static ExecutorFactory instance;

    private static ExecutorFactory getInstance() {
        if (instance == null) {
            synchronized (ExecutorFactory.class) {
                if (instance == null) {
                    instance = new ExecutorFactory();
                }
            }
        }
        return instance;
    }

    static Executor immediate() {
        return getInstance().getImmediate();
    }

    static Executor io() {
        return getInstance().getIOExecutor();
    }


    protected Executor getIOExecutor() {
        // A new wrapper is created on each io() call.
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.Tool, "foundation", command);
            }
        };
    }

    protected Executor getImmediate() {
        // Runs synchronously, so an exception from the command reaches the caller.
        return Runnable::run;
    }
}
