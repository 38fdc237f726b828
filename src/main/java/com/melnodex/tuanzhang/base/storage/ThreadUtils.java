package com.melnodex.tuanzhang.base.storage;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread helpers.
 */
public final class ThreadUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadUtils() {
    }

    /** Queues the task on the main thread. */
    public static void post(Runnable task) {
        MAIN.post(task);
    }

    /** Runs the task at once when called on the main thread, else queues it there. */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }
}
