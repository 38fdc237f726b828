/*
 * Helpers that run work on a handler's thread and wait for it, join a thread within a time bound,
 * and post or create handler threads. invokeAtFrontWithTimeout is the core. invokeAtFront
 * delegates to it with no time limit, and runAtFrontWithTimeout delegates to it by wrapping a
 * Runnable as a Callable that returns null.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ThreadHelper
{
    /**
     * 如果在 handler 所在的线程，直接运行该方法；否则，投递到 handler 并阻塞当前线程直到该任务执行完成或超时。
     *
     * @param handler handler
     * @param callable 要执行的任务
     * @param timeout 等待时间，小于等于 0 时一直等待
     * @param timeUnit 等待时间的时间单位
     */

    public static <V> V invokeAtFrontWithTimeout(SafeHandler handler, Callable<V> callable, long timeout, TimeUnit timeUnit) {
        // On the handler's own thread the task runs inline, since posting and waiting there would
        // block the very thread that must run it; any exception, checked or not, comes out wrapped
        // in a RuntimeException.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            try
            {
                return callable.call();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        } else {
            // Local holders let the posted Runnable hand back a value and an exception through
            // final references; countDown and await make what the task wrote visible to the
            // waiting thread.
            class ResultHolder<V> {
                V result;
            }
            final ResultHolder<V> result = new ResultHolder<>();

            class ExceptionHolder {
                Exception error;
            }
            final ExceptionHolder exception = new ExceptionHolder();
            final CountDownLatch latch = new CountDownLatch(1);
            handler.postTask("invokeAtFrontUninterruptiblyWithTimeout", new Runnable() {
                @Override
                public void run() {
                    try {
                        result.result = callable.call();
                    } catch (Exception e) {
                        exception.error = e;
                    }
                    latch.countDown();
                }
            });
            try
            {
                if (timeout <= 0)
                {
                    latch.await();
                } else {
                
                    // On timeout only a warning is logged; the method goes on to return the
                    // holder's value, null if the task has not run yet, and the task may still run
                    // later.
                    boolean ret = latch.await(timeout, timeUnit);
                    if (!ret)
                    {
                        Logger2.warn("ThreadUtils", "tryInvokeAtFrontUninterruptibly timeout");
                    }
                    
                }
            }
            catch(InterruptedException e){
                // An interrupt ends the wait early, and the holders are then read as they stand.
                e.printStackTrace();
            }
            // A task exception is rethrown on the caller's thread, wrapped in a RuntimeException.
            if (exception.error != null) {
                throw new RuntimeException(exception.error);
            }
            return result.result;
        }
    }

    public static <V> V invokeAtFront(SafeHandler handler, Callable<V> callable) {
        return invokeAtFrontWithTimeout(handler, callable, 0, TimeUnit.MILLISECONDS);
    }

    public static void runAtFrontWithTimeout(SafeHandler handler, final Runnable runnable, long timeout, TimeUnit timeUnit) {
        invokeAtFrontWithTimeout(handler, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                runnable.run();
                return null;
            }
        }, timeout, timeUnit);
    }

    /**
     * Waits up to time ms in total, even across interrupts: each interrupt recomputes the
     * remainder from a fixed deadline, so time 1000 interrupted at 300 ms waits about 700 ms more.
     * The remaining > 0 guard keeps join(0), which waits forever, from being called, so a time of
     * 0 or less only checks liveness. Returns true once the thread has ended.
     */
    public static boolean joinThread(Thread thread, long time) {
        boolean interrrupted = false;
        long remaining = time;
        long end = SystemClock.elapsedRealtime() + time;
        while (remaining > 0) {
            try {
                thread.join(remaining);
            } catch (InterruptedException e) {
                interrrupted = true;
                remaining = end - SystemClock.elapsedRealtime();
                if (remaining <= 0) {
                    break;
                }
                continue;
            }
            break;
        }
        if (interrrupted) {
            // 注意，必须重新设置 interrupted 标志位
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }

    public static void postWithWhat(SafeHandler handler, Runnable runnable, int what) {
        // The message wraps the runnable and carries the given what code, so it can be told apart
        // from other messages on the handler.
        Message msg = handler.obtainRunnableMessage("post", runnable);
        msg.what = what;
        handler.sendMessage("post", msg);
    }

    public static HandlerThread getHandlerThread(ThreadName tn)
    {

        return ThreadPoolManager.getInstance().newTypeThread(tn);
    }
}
