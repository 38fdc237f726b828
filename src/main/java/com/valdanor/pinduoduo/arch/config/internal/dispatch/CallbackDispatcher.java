/*
 * Shared base that sends a callback either to ThreadPoolManager's main handler or to a work task,
 * both under ThreadBiz.BS.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

public abstract class CallbackDispatcher {
    /**
     * The name is passed through as the posted task's label.
     */
    public void postCallback(boolean sync, Runnable runnable, String name) {
        if (sync) {
            ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.BS, name, runnable);
        } else {
            ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.BS, name, runnable);
        }
    }

}
