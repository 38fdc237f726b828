/*
 * Runs tasks on a lazily built ScheduledThreadPoolExecutor of poolSize threads (8 unless given),
 * each named after the owner, the tag and a counter. Immediate posts are scheduled with zero
 * delay, while scheduleCallable and scheduleRunnable take the caller's delay.
 */
package com.valdanor.pinduoduo.executor;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class ScheduledDispatcher implements AsyncExecutor {
    private final ThreadBiz owner;
    private final ThreadName threadType;
    private final String name;
    private final int poolSize;
    long keepAliveSeconds = 60L;
    private ScheduledThreadPoolExecutor scheduler;

    ScheduledDispatcher(ThreadBiz owner) {
        this(owner, 8);
    }

    ScheduledDispatcher(ThreadBiz owner, int poolSize) {
        this(owner, poolSize, "default");
    }

    ScheduledDispatcher(ThreadBiz owner, int poolSize, String tag) {
        this(owner, null, poolSize, tag);
    }

    ScheduledDispatcher(ThreadBiz owner, ThreadName threadType, int poolSize, String tag) {
        this.poolSize = poolSize;
        this.threadType = threadType;
        this.owner = owner;
        this.name = tag;
    }

    /**
     * keepAliveSeconds is read only here, so changing it after the first task has no effect.
     * allowCoreThreadTimeOut then lets idle threads exit after that time.
     */
    synchronized ScheduledThreadPoolExecutor getOrCreateScheduler() {
        if (scheduler == null) {
            scheduler = new ScheduledThreadPoolExecutor(poolSize, new ThreadFactory() {
                private final AtomicInteger counter = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    // With the default tag, threads come out as owner.name() followed by
                    // #default-1, #default-2 and so on. The counter belongs to this scheduler
                    // alone.
                    return new Thread(r, owner.name() + "#" + name + "-" + counter.incrementAndGet());
                }
            });
            scheduler.setKeepAliveTime(keepAliveSeconds, TimeUnit.SECONDS);
            scheduler.allowCoreThreadTimeOut(true);
        }
        return scheduler;
    }

    @Override
    public void postTask(ThreadBiz who, String taskName, Runnable task) {
        ScheduledThreadPoolExecutor tpe = getOrCreateScheduler();
        // Zero-delay tasks sort ahead of delayed tasks that fall due later, and among themselves
        // they run in submission order. Since the future is dropped, an exception from the task
        // stays inside that future.
        tpe.schedule(task,0,TimeUnit.NANOSECONDS);
    }

    @Override
    public Future<?> scheduleTask(ThreadBiz who, String taskName, Runnable task) {
        ScheduledThreadPoolExecutor tpe = getOrCreateScheduler();
        return tpe.schedule(task,0,TimeUnit.NANOSECONDS);
    }

    public <V> Future<V> scheduleCallable(ThreadBiz who, String taskName, Callable<V> callable, long delay, TimeUnit timeUnit) {
        ScheduledThreadPoolExecutor scheduler = getOrCreateScheduler();
        return scheduler.schedule(callable, delay, timeUnit);
    }

    public ScheduledFuture<?> scheduleRunnable(ThreadBiz who, String taskName, Runnable task, long delay, TimeUnit timeUnit) {
        ScheduledThreadPoolExecutor scheduler = getOrCreateScheduler();
        return scheduler.schedule(task, delay, timeUnit);
    }
}
