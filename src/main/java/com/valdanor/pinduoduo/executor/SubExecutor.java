/*
 * Posts runnables under a queue name, offers flush, and reports task start and finish.
 */
package com.valdanor.pinduoduo.executor;

public interface SubExecutor {

    void flush();

    void postTask(String que, Runnable runnable);

    interface Listener {

        void onStart(Object runnable);

        void onFinish(Object runnable);

    }
}
