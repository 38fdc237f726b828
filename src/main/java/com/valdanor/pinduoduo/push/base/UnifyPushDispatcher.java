/*
 * Posts runnables either to a background HandlerThread named "UnifyPushDispatcher" or to the main
 * looper. Each Handler is created on the first post that needs it and reused after that.
 */
package com.valdanor.pinduoduo.push.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * PUSH统一线程策略分发器
 */
public class UnifyPushDispatcher {

    private Handler mainHandler;
    private Handler workerHandler;
    private HandlerThread workerThread;

    public UnifyPushDispatcher() {
    }

    public void runOnWorkerThread(Runnable runnable) {
        // The worker thread is started on first use and never quit here, so every later post runs
        // on that one thread.
        if (workerHandler == null) {
            workerThread = new HandlerThread("UnifyPushDispatcher");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }

        // Runnables run one at a time, in the order they were posted.
        workerHandler.post(runnable);
    }

    public void runOnMainThread(Runnable runnable) {
        if (mainHandler == null) {
            // Runs on the main thread no matter which thread calls this method.
            mainHandler = new Handler(Looper.getMainLooper());
        }

        mainHandler.post(runnable);
    }
}
