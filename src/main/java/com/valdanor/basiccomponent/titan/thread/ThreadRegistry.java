package com.valdanor.basiccomponent.titan.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The threads Titan works on: thread 0 is the shared Titan thread; createCustomThread starts
 * another, and attachHandler gives a Handler on a thread by its number.
 */
public class ThreadRegistry {
    private static final ConcurrentHashMap<Integer, HandlerThread> threads = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static int createCustomThread() {
        int id = nextId.getAndIncrement();
        thread(id);
        return id;
    }

    public static Handler attachHandler(int threadId) {
        return new Handler(thread(threadId).getLooper());
    }

    private static HandlerThread thread(int threadId) {
        return threads.computeIfAbsent(threadId, id -> {
            HandlerThread thread = new HandlerThread(id == 0 ? "Titan#Worker" : "Titan#Custom" + id);
            thread.start();
            return thread;
        });
    }

    public static void dispatchInMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void dispatchInPushHandlerThread(Runnable runnable) {
        attachHandler(0).post(runnable);
    }

    public static void dispatchToBackgroundThread(Runnable runnable) {
        attachHandler(0).post(runnable);
    }

    public static void dispatchToBackgroundThread(Runnable runnable, long delayMillis) {
        attachHandler(0).postDelayed(runnable, delayMillis);
    }
}
