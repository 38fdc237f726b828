/*
 * Passes APM work to ThreadPoolManager, either straight to its PapmWorker pool or first through a
 * lazily created handler on the PapmWorker handler thread. A single instance is shared through
 * double-checked locking on a volatile field. It holds the Papm group main handler, fetched once
 * at construction, and the work handler, created on first use.
 */
package com.valdanor.pinduoduo.apm.common.task;

import android.os.HandlerThread;

import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApmThreadPool {
    private static volatile ApmThreadPool instance;
    private final SafeHandler papmHandler;
    private SafeHandler workExecutor;

    private Map<Runnable, Runnable> pendingTasks = new ConcurrentHashMap<>();

    private ApmThreadPool() {
        papmHandler = ThreadPoolManager.getInstance().getGroupMainHandler(ThreadBiz.Papm);
    }

    public static ApmThreadPool getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (ApmThreadPool.class) {
            if (instance == null) {
                instance = new ApmThreadPool();
            }
        }

        return instance;
    }

    public void execute(Runnable runnable) {
        if(runnable == null) {
            return;
        }
        ThreadPoolManager.getInstance().execute(ThreadName.PapmWorker,"PapmThreadPool#apm_task_execute", runnable);
    }

    public SafeHandler getPapmHandler() {
        return papmHandler;
    }

    /**
     * Posts a wrapper to the work handler. When the wrapper runs, it removes the pendingTasks
     * entry and passes task to execute, so the task body runs on the pool, not on the handler
     * thread. A null task is ignored. Submitting the same task twice keeps only the latest wrapper
     * in the map.
     */
    public void executeOnWorkThread(final Runnable task) {
        if (task == null) {
            return;
        }

        Runnable dispatchTask = new Runnable() {
            @Override
            public void run() {
                pendingTasks.remove(task);
                execute(task);
            }
        };

        pendingTasks.put(task, dispatchTask);
        getWorkExecutor().postTask("PapmThreadPool#workThread",dispatchTask);
    }

    /**
     * Synchronized, so concurrent first callers create the handler only once and every caller gets
     * the same one.
     */
    public synchronized SafeHandler getWorkExecutor() {
        if (workExecutor == null) {
            HandlerThread handlerThread = ThreadPoolManager.getInstance().getTypeThreadAlways(ThreadName.PapmWorker);
            workExecutor = ThreadPoolManager.getInstance()
                    .createGroupHandlerWithFlag(ThreadBiz.Papm, handlerThread.getLooper(),true);
        }

        return workExecutor;
    }

}
