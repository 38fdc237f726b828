/*
 * Keeps two independent registries of one-shot timeouts keyed by string, general timers and task
 * timeout monitors, each map paired with its own lock. A start call schedules a task on the shared
 * network thread group, stores its future under the key and cancels the future the key held
 * before, so a key maps to at most one future. When a timeout fires it calls the listener, then
 * deletes its own entry. The cancel calls remove the entry and cancel its future.
 */
package com.valdanor.basiccomponent.download;

import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import downloader.core.IrisLog;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

public final class IrisTimerHelper {

    /**
     * Serialises start, cancel and the firing task's self-removal on timeoutTasks, so storing a
     * new future and cancelling the replaced one happen as one step.
     */
    private static final Object TIMER_LOCK = new Object();
    private static final ConcurrentHashMap<String, ScheduledFuture<?>> timeoutTasks =
        new ConcurrentHashMap<>();
    private static final Object MONITOR_LOCK = new Object();
    private static final ConcurrentHashMap<String, ScheduledFuture<?>> timeoutMonitors =
        new ConcurrentHashMap<>();

    public static void startTimer(final String key,
        final long timeoutMills,
        final TimeUpListener timeUpListener,
        final boolean callInMainThread) {
        synchronized (TIMER_LOCK) {
            try {
                // Single-slot holder lets the lambda refer to its own future, which does not exist
                // yet when the lambda is built; it is filled right after scheduling while
                // TIMER_LOCK is still held.
                final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
                ScheduledFuture<?> scheduledFuture = ThreadPoolManager.getInstance()
                    .scheduleGroupTask(ThreadBiz.Network, "IrisTimer#TimeoutTask",
                        () -> {
                            //超时
                            if (callInMainThread) {
                                // With callInMainThread the listener runs later on the main
                                // thread; notifyTimeUp does the null check because this branch
                                // does not test the listener.
                                Runnable runnable = () -> notifyTimeUp(timeUpListener);
                                SharedHandler.getInstance().postToMain(runnable);
                            } else if (timeUpListener != null) {
                                timeUpListener.timeUp();
                            }

                            //被动移除
                            synchronized (TIMER_LOCK) {
                                // Two-argument remove deletes the entry only if it still holds
                                // this future, so a newer timer started under the same key is
                                // kept. Taking the lock here also makes a timer that fires at once
                                // wait until self[0] and the map entry are stored.
                                timeoutTasks.remove(key, self[0]);
                            }
                        }, timeoutMills);
                self[0] = scheduledFuture;
                ScheduledFuture<?> previous = timeoutTasks.put(key, scheduledFuture);
                if (previous != null) {
                    // cancel(false) stops the replaced timer if it has not fired yet; one already
                    // running is not interrupted.
                    previous.cancel(false);
                }
            } catch (Exception e) {
                // If scheduling throws, nothing is stored and the failure is only logged, so the
                // caller gets no timeout.
                IrisLog.info("Iris.TimerHelper", "start timer task failed:" + e.getMessage());
            }
        }
    }


    private static void notifyTimeUp(TimeUpListener timeUpListener) {
        if (timeUpListener != null) {
            timeUpListener.timeUp();
        }
    }

    /**
     * Does nothing for a key with no entry, including a timer that already fired and removed
     * itself.
     */
    public static void cancelTimer(final String key) {
        synchronized (TIMER_LOCK) {
            ScheduledFuture<?> future = timeoutTasks.remove(key);
            if (future != null) {
                future.cancel(false);
            }
        }
    }

    /**
     * Same scheme as startTimer, using the separate monitor map and lock, but the listener always
     * runs on the pool thread and each start is logged.
     */
    public static void startTimeoutMonitor(final String taskId, final long timeoutMills,
        final TimeUpListener timeUpListener) {
        synchronized (MONITOR_LOCK) {
            try {
                final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
                ScheduledFuture<?> scheduledFuture = ThreadPoolManager.getInstance()
                    .scheduleGroupTask(ThreadBiz.Network, "IrisTimer#Monitor",
                        () -> {
                            //超时
                            if (timeUpListener != null) {
                                timeUpListener.timeUp();
                            }

                            //被动移除
                            synchronized (MONITOR_LOCK) {
                                timeoutMonitors.remove(taskId, self[0]);
                            }
                        }, timeoutMills);
                self[0] = scheduledFuture;
                ScheduledFuture<?> previous = timeoutMonitors.put(taskId, scheduledFuture);
                if (previous != null) {
                    previous.cancel(false);
                }
                IrisLog.info("Iris.TimerHelper", "start timeout task:" + taskId);
            } catch (Exception e) {
                IrisLog.info("Iris.TimerHelper", "start timeout task failed:" + e.getMessage());
            }
        }
    }

    public static void cancelTimeoutMonitor(final String taskId) {
        synchronized (MONITOR_LOCK) {
            ScheduledFuture<?> future = timeoutMonitors.remove(taskId);
            if (future != null) {
                future.cancel(false);
                IrisLog.info("Iris.TimerHelper", "cancel timeout task:" + taskId);
            }
        }
    }

    public interface TimeUpListener {

        void timeUp();
    }
}
