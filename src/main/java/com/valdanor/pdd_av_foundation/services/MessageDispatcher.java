package com.valdanor.pdd_av_foundation.services;

import android.os.Message;

public interface MessageDispatcher {
    /**
     * Registration returns a Handle; tasks are posted by tag and Runnable.
     */
    MessageDispatcher.Handle register(Callback callback);

    void postTask(String tag, Runnable task);

    void postDelayedTask(String tag, Runnable task, long delayMs);

    void postUiTask(String tag, Runnable task);

    public interface Handle {
    }

    public interface Callback {
        void handleMessage(Message message);
    }
}
