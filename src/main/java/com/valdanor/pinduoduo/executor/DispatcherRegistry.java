/*
 * Creates SafeHandler wrappers and dispatch handlers bound either to the main looper or to one
 * shared background HandlerThread. createWrapper and createBackgroundWrapper cache one wrapper per
 * ThreadBiz in mainDispatchers and backgroundDispatchers, so repeated calls for the same ThreadBiz
 * return the same object. The other factory methods build a new object on every call. Everything
 * bound to the background looper shares that single thread, so its messages run one after another.
 */
package com.valdanor.pinduoduo.executor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;

class DispatcherRegistry implements HandlerCreator {
    static final ConcurrentHashMap<ThreadBiz, SafeHandler> backgroundDispatchers = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<ThreadBiz, SafeHandler> mainDispatchers = new ConcurrentHashMap<>();

    static final ConcurrentHashMap<ThreadBiz, Handler> backgroundHandlers = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<ThreadBiz, Handler> mainHandlers = new ConcurrentHashMap<>();


    // Shared background looper, started lazily on first use
    static class BackgroundLooper {
        /**
         * Class initialization runs once, on the first read of this field, so only one
         * HandlerThread is started. getLooper waits until that thread has prepared its looper.
         */
        final static Looper looper = new BackgroundThread().thread.getLooper();

        static class BackgroundThread {
            final HandlerThread thread = new HandlerThread(ThreadBiz.Reserved.getTag() + "#HT");

            BackgroundThread() {
                thread.start();
            }
        }
    }

    @Override
    public SafeHandler createLooperWrapper(ThreadBiz who, Looper looper, Handler.Callback callback, boolean handleSync, SafeHandler.Dispatcher dispatcher) {
        return new SafeHandler(who, looper, callback, handleSync, dispatcher);
    }

    @Override
    public SafeHandler createCallbackWrapper(ThreadBiz who, Handler.Callback callback, boolean handleSync, SafeHandler.Dispatcher dispatcher) {
        return new SafeHandler(who, BackgroundLooper.looper, callback, handleSync, dispatcher);
    }

    @Override
    public Handler createNamedLooperHandler(ThreadBiz who, Looper looper, String tag, Handler.Callback callback, boolean handleSync, SafeHandler.Dispatcher dispatcher) {
        return new SafeHandler.DispatchHandler(looper, callback, handleSync, dispatcher);
    }

    @Override
    public Handler createNamedHandler(ThreadBiz who, String tag, Handler.Callback callback, boolean handleSync, SafeHandler.Dispatcher dispatcher) {
        return new SafeHandler.DispatchHandler(BackgroundLooper.looper, callback, handleSync, dispatcher);
    }

    @Override
    public SafeHandler createWrapper(ThreadBiz threadBiz) {
        // If two threads miss at the same moment, both build a SafeHandler, but putIfAbsent keeps
        // only the first. The second get then returns that stored one, so every caller for this
        // ThreadBiz sees the same instance.
        SafeHandler handler = mainDispatchers.get(threadBiz);
        if (handler == null) {
            mainDispatchers.putIfAbsent(threadBiz, new SafeHandler(threadBiz, Looper.getMainLooper()));
            handler = mainDispatchers.get(threadBiz);
        }
        return handler;
    }

    @Override
    public SafeHandler createBackgroundWrapper(ThreadBiz threadBiz) {
        SafeHandler handler = backgroundDispatchers.get(threadBiz);
        if (handler == null) {
            backgroundDispatchers.putIfAbsent(threadBiz, new SafeHandler(threadBiz, BackgroundLooper.looper));
            handler = backgroundDispatchers.get(threadBiz);
        }
        return handler;
    }
}
