/*
 * Wraps a SafeHandler so that each runnable is posted under the fixed threadName, and returns
 * postTask's boolean result.
 */
package com.valdanor.pinduoduo.ipc.invoker;

import com.valdanor.pinduoduo.executor.SafeHandler;

final class NamedTaskRunner implements cc.suitalk.ipcinvoker.m.a_2 {
    final String threadName;
    final SafeHandler executor;

    NamedTaskRunner(String name, SafeHandler executor) {
        this.threadName = name;
        this.executor = executor;
    }

    @Override
    public boolean a(Runnable runnable) {
        return executor.postTask(threadName, runnable);
    }
}
