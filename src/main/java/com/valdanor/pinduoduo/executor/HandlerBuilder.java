/*
 * Builds Android handlers for a ThreadBiz group by picking a looper and handing construction to
 * one process-wide HandlerCreator. A static factory (forMain, forWork or forLooper) fixes the
 * thread mode, setCallback optionally attaches a callback, and then build returns a SafeHandler or
 * buildNamed returns a named Handler. Every path, including the static wrapper helpers, goes
 * through getCreator, which makes the shared creator on first use and reuses it afterwards.
 */
package com.valdanor.pinduoduo.executor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class HandlerBuilder {

    private static Object lock = new Object();

    private static HandlerCreator creator;

    private static Class<? extends HandlerCreator> creatorClass;


    private SafeHandler.Dispatcher dispatcher;

    /**
     * Creates the shared creator lazily with double-checked locking on lock. It makes a reflective
     * instance of creatorClass when one is set and a DispatcherRegistry otherwise; later calls
     * return the cached instance without taking the lock.
     */
    private static HandlerCreator getCreator() {
        if (creator == null) {
            synchronized (lock) {
                if (creator == null) {
                    try {
                        if (creatorClass != null) {
                            creator = creatorClass.newInstance();
                        } else {
                            creator = new DispatcherRegistry();
                        }
                    } catch (IllegalAccessException e) {
                        Log.e("HandlerBuilder", "newInstance", e);
                    } catch (InstantiationException e) {
                        Log.e("HandlerBuilder", "newInstance", e);
                    } catch (Exception e) {
                        Log.e("HandlerBuilder", "newInstance", e);
                    } finally {
                        // Any creation failure is logged above and then surfaces as this
                        // IllegalStateException. Because creator stays null, the next call tries
                        // again.
                        if (creator == null) {
                            throw new IllegalStateException("No implementation found for IHandlerCreator");
                        }
                    }
                }
            }
        }
        return creator;
    }

    enum ThreadMode {
        Main,
        Work,
        Normal
    }

    private final ThreadMode mode;

    private final ThreadBiz group;

    /**
     * Stays the main looper unless forLooper replaces it.
     */
    private Looper looper = Looper.getMainLooper();

    Handler.Callback callback;

    private boolean async = false;

    private HandlerBuilder(ThreadMode mode, ThreadBiz group) {
        this.mode = mode;
        this.group = group;
    }


    private HandlerBuilder(ThreadMode mode, ThreadBiz group, Looper looper) {
        this.mode = mode;
        this.group = group;
        this.looper = looper;
    }

    public static HandlerBuilder forLooper(ThreadBiz group, Looper looper) {
        return new HandlerBuilder(ThreadMode.Normal, group, looper);
    }

    public static HandlerBuilder forMain(ThreadBiz group) {
        return new HandlerBuilder(ThreadMode.Main, group);
    }

    public static HandlerBuilder forWork(ThreadBiz group) {
        return new HandlerBuilder(ThreadMode.Work, group);
    }


    /**
     * Read only when build or buildNamed runs, so it must be set before those calls; returns this
     * for chaining.
     */
    public HandlerBuilder setCallback(Handler.Callback callback) {
        this.callback = callback;
        return this;
    }

    public SafeHandler build() {
        // Main always uses the main looper, Work passes no looper so the creator picks the thread,
        // and Normal uses the looper given to forLooper.
        switch (mode) {
            case Main:
                return getCreator().createLooperWrapper(group, Looper.getMainLooper(), callback, async, dispatcher);
            case Work:
                return getCreator().createCallbackWrapper(group, callback, async, dispatcher);
            case Normal:
            default:
                return getCreator().createLooperWrapper(group, looper, callback, async, dispatcher);
        }
    }

    public Handler buildNamed(String name) {
        // Same mode-to-looper mapping as build, but the named creator methods also receive name.
        switch (mode) {
            case Main:
                return getCreator().createNamedLooperHandler(group, Looper.getMainLooper(), name, callback, async, dispatcher);
            case Work:
                return getCreator().createNamedHandler(group, name, callback, async, dispatcher);
            case Normal:
            default:
                return getCreator().createNamedLooperHandler(group, looper, name, callback, async, dispatcher);
        }
    }

    public static SafeHandler createWrapper(ThreadBiz group) {
        return getCreator().createWrapper(group);
    }

    @Deprecated
    public static SafeHandler createLegacyBackgroundWrapper(ThreadBiz group) {
        // Gives the same result as createBackgroundWrapper, since both call the creator's
        // createBackgroundWrapper.
        return getCreator().createBackgroundWrapper(group);
    }

    public static SafeHandler createBackgroundWrapper(ThreadBiz group) {
        return getCreator().createBackgroundWrapper(group);
    }


}
