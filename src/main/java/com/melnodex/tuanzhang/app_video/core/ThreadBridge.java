/*
 * Gives the SDK its threading through the host's executor. register wraps a callback in a
 * SafeHandler built with HandlerBuilder.forMain for ThreadBiz.AVSDK. postTask runs work on the
 * thread pool under the PlayerSdk thread name. The UI and delayed posts go to the main handler
 * under the same AVSDK business.
 */
package com.melnodex.tuanzhang.app_video.core;

import com.valdanor.pdd_av_foundation.services.MessageDispatcher;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

public class ThreadBridge implements MessageDispatcher {

    /**
     * Messages run on the AVSDK handler thread; each one goes to callback and is always reported
     * as handled.
     */
    @Override
    public MessageDispatcher.Handle register(MessageDispatcher.Callback callback) {
        SafeHandler task = HandlerBuilder.forMain(ThreadBiz.AVSDK)
                .setCallback(msg -> {
                    callback.handleMessage(msg);
                    return true;
                }).build();
        // The returned handle holds the handler and nothing else, so the handler stays referenced
        // for as long as the SDK keeps the handle.
        return new TaskHolder(task);
    }

    @Override
    public void postTask(String taskName, Runnable task) {
        ThreadPoolManager.getInstance().execute(ThreadName.PlayerSdk, taskName, task);
    }

    @Override
    public void postUiTask(String taskName, Runnable task) {
        ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.AVSDK, taskName, task);
    }

    @Override
    public void postDelayedTask(String taskName, Runnable task, long delayMillis) {
        ThreadPoolManager.getInstance().postMainHandlerTaskDelayed(ThreadBiz.AVSDK, taskName, task, delayMillis);
    }

    /**
     * Exposes no operations of its own; it exists only to carry the SafeHandler back to the SDK as
     * a Handle.
     */
    public static class TaskHolder implements MessageDispatcher.Handle {
        private SafeHandler task;

        public TaskHolder(SafeHandler task) {
            this.task = task;
        }
    }

}
