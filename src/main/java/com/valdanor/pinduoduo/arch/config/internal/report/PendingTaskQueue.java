/*
 * Appends each non-null task to one static list, locking on that list for every add.
 */
package com.valdanor.pinduoduo.arch.config.internal.report;

import java.util.LinkedList;
import java.util.List;

public class PendingTaskQueue {
    private static final List<Runnable> tasks = new LinkedList<>();

    public static void addTask(Runnable task) {
        if (task == null) {
            return;
        }

        synchronized (tasks) {
            tasks.add(task);
        }
    }
}
