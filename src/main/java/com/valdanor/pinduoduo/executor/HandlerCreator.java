/*
 * Factory contract that HandlerBuilder calls for every handler it hands out. Methods that return
 * SafeHandler produce wrappers, while the two named variants return a plain Handler that also
 * receives a name. Methods with a Looper parameter bind to that looper; those without one leave
 * the choice of thread to the implementation.
 */
package com.valdanor.pinduoduo.executor;

import android.os.Handler;
import android.os.Looper;

public interface HandlerCreator {
    SafeHandler createWrapper(ThreadBiz group);

    SafeHandler createLooperWrapper(ThreadBiz group,
                                    Looper looper,
                                    Handler.Callback callback,
                                    boolean async,
                                    SafeHandler.Dispatcher dispatcher);

    /**
     * HandlerBuilder calls this for Work mode, where it supplies no looper.
     */
    SafeHandler createCallbackWrapper(ThreadBiz group,
                                      Handler.Callback callback,
                                      boolean async,
                                      SafeHandler.Dispatcher dispatcher);

    /**
     * 创建handler，拥有tag
     *
     * @param group
     * @param looper
     * @param name
     * @param callback
     * @param async
     * @param dispatcher
     * @return
     */
    Handler createNamedLooperHandler(ThreadBiz group,
                                     Looper looper,
                                     String name,
                                     Handler.Callback callback,
                                     boolean async,
                                     SafeHandler.Dispatcher dispatcher);

    /**
     * Looper-less counterpart of createNamedLooperHandler, used by buildNamed in Work mode.
     */
    Handler createNamedHandler(ThreadBiz group,
                               String name,
                               Handler.Callback callback,
                               boolean async,
                               SafeHandler.Dispatcher dispatcher);

    SafeHandler createBackgroundWrapper(ThreadBiz group);

}
