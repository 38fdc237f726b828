/*
 * Runs tasks on a lazily built ThreadPoolExecutor whose default work queue orders waiting tasks by
 * priority. The pool is made under a lock on the first post or schedule, and the sizes, keep-alive
 * and queue given to the constructor are read only then. Hooks around each task pass the task, or
 * a tracked task's payload, to a listener when one is present. flush drops the tasks still waiting
 * in the queue.
 */
package com.valdanor.pinduoduo.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class PriorityThreadPool implements TaskExecutor, SubExecutor {
    final BlockingQueue<Runnable> workQueue;
    private final ThreadBiz owner;
    private final ThreadName threadType;
    final int corePoolSize;
    final int maxPoolSize;
    long keepAliveSeconds = 60L;
    private InstrumentedThreadPool pool;

    PriorityThreadPool(ThreadBiz owner) {
        this(owner, null, 12, 12);
    }

    PriorityThreadPool(ThreadBiz owner, ThreadName threadType, int corePoolSize, int maxPoolSize) {
        // Comparable tasks are ordered by their own comparison; all others count as equal
        this(owner, threadType, corePoolSize, maxPoolSize, 60L, new PriorityBlockingQueue<>(11, (o1, o2) -> {
            if (o1 instanceof Comparable && o2 instanceof Comparable) {
                return ((Comparable<Runnable>) o1).compareTo(o2);
            }
            return 0;
        }));
    }

    PriorityThreadPool(ThreadBiz owner, ThreadName threadType, int corePoolSize, int maxPoolSize, BlockingQueue<Runnable> workQueue) {
        this(owner, threadType, corePoolSize, maxPoolSize, 60L, workQueue);
    }

    PriorityThreadPool(ThreadBiz owner, ThreadName threadType, int corePoolSize, int maxPoolSize, long keepAliveSeconds, BlockingQueue<Runnable> workQueue) {
        this.threadType = threadType;
        this.owner = owner;
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveSeconds = keepAliveSeconds;
        this.workQueue = workQueue;
    }

    private synchronized InstrumentedThreadPool getOrCreatePool() {
        if (pool == null) {
            // With an unbounded queue such as the default priority queue, ThreadPoolExecutor adds
            // threads beyond corePoolSize only when the queue refuses a task, so at most
            // corePoolSize threads run. When a task is rejected, DiscardOldestPolicy drops the
            // head of the queue and retries the new task.
            pool = new InstrumentedThreadPool(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, workQueue, Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
            // Core threads also exit after keepAliveSeconds of idling (60 by default), so an idle
            // pool shrinks to zero threads. The keep-alive must be above zero, or this call throws
            // IllegalArgumentException.
            pool.allowCoreThreadTimeOut(true);
        }
        return pool;
    }

    @Override
    public void postTask(ThreadBiz who, String taskName, Runnable task) {
        ThreadPoolExecutor tpe = getOrCreatePool();
        tpe.execute(task);
    }

    @Override
    public Future<?> scheduleTask(ThreadBiz who, String taskName, Runnable task) {
        ThreadPoolExecutor tpe = getOrCreatePool();
        // submit wraps the task in a FutureTask, which is not Comparable, so in the priority queue
        // it ranks equal to every other task. A failure is kept in the returned future instead of
        // reaching the worker thread.
        return tpe.submit(task);
    }

    @Override
    public void postTask(String taskName, Runnable task) {
        getOrCreatePool().execute(task);
    }

    @Override
    public void flush() {
        if (pool != null) {
            BlockingQueue<Runnable> queue = pool.getQueue();
            if (queue != null) {
                // Only tasks still waiting are removed: tasks already running finish, and nothing
                // happens before the pool exists.
                queue.clear();
            }
        }
    }

    static class InstrumentedThreadPool extends ThreadPoolExecutor {

        private Listener listener;

        public InstrumentedThreadPool(int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
            super(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            if (listener == null) {
                return;
            }
            if (r instanceof TrackedFutureTask) {
                listener.onStart(((TrackedFutureTask) r).getPayload());
            } else {
                listener.onStart(r);
            }
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (listener == null) {
                return;
            }
            if (r instanceof TrackedFutureTask) {
                listener.onFinish(((TrackedFutureTask) r).getPayload());
            } else {
                listener.onFinish(r);
            }
        }


    }

    static class TrackedFutureTask<V> extends FutureTask {
        private Object payload;

        Object getPayload() {
            return payload;
        }

        protected TrackedFutureTask() {
            super(() -> null);
        }
    }
}
