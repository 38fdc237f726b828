/*
 * Lazily creates one shared pair of handlers for the download code. post and postDelayed go to a
 * dedicated IrisWorker HandlerThread, whose looper runs posted runnables one at a time in order;
 * DownloadManager and SpeedMonitor rely on that ordering to serialise their work. postToMain goes
 * to the Network group's main handler instead.
 */
package com.valdanor.basiccomponent.download;

import android.os.HandlerThread;

import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import downloader.core.IrisLog;

public class SharedHandler {


    private final SafeHandler workerHandler;
    private final SafeHandler networkHandler;

    private static volatile SharedHandler instance = null;

    /**
     * Obtains the worker thread from ThreadPoolManager and builds the handler on its looper, so
     * every runnable sent through post and postDelayed shares that single thread.
     */
    public SharedHandler() {
        networkHandler = ThreadPoolManager.getInstance().getGroupMainHandler(ThreadBiz.Network);

        HandlerThread thread = ThreadPoolManager.getInstance().obtainTypeThread(ThreadName.IrisWorker,
                "com.valdanor.basiccomponent.iris.IrisSharedHandler");
        workerHandler = ThreadPoolManager.getInstance().createGroupHandler(ThreadBiz.Network,thread.getLooper());
        IrisLog.info("Iris.SharedHandler", "SharedHandler start.");
    }

    /**
     * Uses double-checked locking on the volatile field, so concurrent first calls create only one
     * instance.
     */
    public static SharedHandler getInstance() {
        if (instance == null) {
            synchronized (SharedHandler.class) {
                if (instance == null) {
                    instance = new SharedHandler();
                }
            }
        }
        return instance;
    }

    public boolean postToMain(Runnable runnable) {
        return networkHandler.postTask("IrisSharedHandler#postToMain",runnable);
    }

    public boolean post(Runnable runnable) {
        return workerHandler.postTask("IrisSharedHandler#post",runnable);
    }

    public boolean postDelayed(Runnable runnable, long delay) {
        return workerHandler.postTaskDelayed("IrisSharedHandler#postDelayed", runnable, delay);
    }
}
