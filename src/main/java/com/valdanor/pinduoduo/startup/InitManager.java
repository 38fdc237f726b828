/*
 * Keeps one static InitTask, which starts as a no-op that is never ready. install swaps in a task
 * and runs it, ignoring null.
 */
package com.valdanor.pinduoduo.startup;

import android.content.Context;

/**
 * 初始化任务管理器
 *
 */
public class InitManager {
    private static InitTask task = new InitTask() {
        @Override
        public void init(Context appContext) {
        }

        @Override
        public boolean isReady() {
            return false;
        }
    };

    public static void install(Context context, InitTask init) {
        if (init == null) {
            return;
        }
        // Assigned before init runs, so isReady already reflects the new task while its init is
        // still in progress.
        task = init;
        task.init(context);
    }

    public static boolean isReady() {
        return task.isReady();
    }

}
