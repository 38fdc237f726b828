/*
 * Adapts ThreadPoolManager to the MessageDispatcher interface the AV services expect. Background
 * tasks go to the PlayerSdk pool, while UI and delayed tasks go to the main handler under the
 * AVSDK biz. register wraps a main-thread SafeHandler whose messages go to the given callback.
 */
package com.melnodex.tuanzhang.face_anti_spoofing;

import android.os.Handler;
import android.os.Message;

import com.valdanor.pdd_av_foundation.services.MessageDispatcher;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

public class PlayerThreadPool implements MessageDispatcher {

    public static class HandlerExecutor implements Handle {

        /**
         * Keeps the main-thread handler built in register, so it lives as long as this Handle
         * does.
         */
        private SafeHandler executor;

        public HandlerExecutor(SafeHandler executor) {
            this.executor = executor;
        }
    }

    @Override
    public Handle register(final Callback callback) {
        return new HandlerExecutor(HandlerBuilder.forMain(ThreadBiz.AVSDK)
                .setCallback(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        callback.handleMessage(msg);
                        // Returning true marks each message handled, so the Handler does not fall
                        // through to its own handleMessage.
                        return true;
                    }
                }).build());
    }

    @Override
    public void postTask(String s, Runnable runnable) {
        ThreadPoolManager.getInstance().execute(ThreadName.PlayerSdk, s, runnable);
    }

    @Override
    public void postUiTask(String s, Runnable runnable) {
        ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.AVSDK, s, runnable);
    }

    @Override
    public void postDelayedTask(String s, Runnable runnable, long l) {
        ThreadPoolManager.getInstance().postMainHandlerTaskDelayed(ThreadBiz.AVSDK, s, runnable, l);
    }
}
