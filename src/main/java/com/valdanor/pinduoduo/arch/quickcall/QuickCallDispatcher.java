/*
 * Deprecated singleton that lazily creates one shared thread pool for quick calls and hands it
 * out.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@Deprecated
public class QuickCallDispatcher {
    private static volatile QuickCallDispatcher instance;
    private ExecutorService executor;

    private QuickCallDispatcher() {
    }

    /**
     * synchronized so concurrent first calls create only one pool. With zero core threads, no
     * upper bound and a SynchronousQueue, each task gets an idle thread or a new one. Idle threads
     * end after 60 seconds, and they are non-daemon threads.
     */
    public synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>(),
                    okhttp3.internal.Util.threadFactory("Network#QuickCall-Dispather", false));
        }
        return executor;
    }

    /**
     * Double-checked locking on the volatile field; the pool itself is created later, by
     * getExecutor.
     */
    public static QuickCallDispatcher getInstance() {
        if (instance == null) {
            synchronized (QuickCallDispatcher.class) {
                if (instance == null) {
                    instance = new QuickCallDispatcher();
                }
            }
        }
        return instance;
    }

}
