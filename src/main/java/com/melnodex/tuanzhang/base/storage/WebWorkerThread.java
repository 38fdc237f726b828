package com.melnodex.tuanzhang.base.storage;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread for the web pages' slow work (saving images), run in posting order.
 */
public final class WebWorkerThread {
    private static volatile WebWorkerThread instance;
    private final Handler handler;

    private WebWorkerThread() {
        HandlerThread thread = new HandlerThread("WebWorkerThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static WebWorkerThread getInstance() {
        if (instance == null) {
            synchronized (WebWorkerThread.class) {
                if (instance == null) {
                    instance = new WebWorkerThread();
                }
            }
        }
        return instance;
    }

    public void post(Runnable task) {
        handler.post(task);
    }
}
