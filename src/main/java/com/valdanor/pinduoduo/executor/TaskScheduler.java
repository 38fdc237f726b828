package com.valdanor.pinduoduo.executor;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 用于线程池的统一任务调度接口。
 */
public interface TaskScheduler {

    /**
     * 根据给定的{@link ThreadName}类型，返回对应的TaskExecutor 返回的任务执行程序将被缓存
     * 同一类型可以使用多次，不会产生开销
     *
     * @param type {@link ThreadName}
     *
     * @return 给定{@link ThreadName}的TaskExecutor
     *
     * @see #obtainGroupThread(ThreadBiz, String)
     * @see #getReservedExecutor()
     */
    TaskExecutor getTypeExecutor(ThreadName type);

    /**
     * 对于指定{@link ThreadBiz}，请调度给定{@link Callable}以进行未来执行。
     * 给定可调用的将被调度在指定{@link TimeUnit}单位之后送达。
     * 创建{@link TaskExecutor}时使用{@link #getTypeExecutor(ThreadName)}。
     *
     * @param group    要执行的可调用的组
     * @param name     可调用的名称
     * @param callable 要执行的可调用命令
     * @param delay    执行给定可调用对象之前的延迟时间
     * @param timeUnit {@link TimeUnit}
     * @return 可用于获取结果的{@link Future}
     * @see #scheduleGroupRunnable(ThreadBiz, String, Runnable, long, TimeUnit)
     */
    @Deprecated
    <V> Future<V> scheduleGroupCallable(ThreadBiz group, String name, Callable<V> callable, long delay,
                                        TimeUnit timeUnit);

    /**
     * 对于指定{@link ThreadBiz}，请调度给定{@link Runnable}以进行未来执行。
     * 给定任务将在指定的{@link TimeUnit}延迟之后执行。
     * 创建{@link TaskExecutor}时使用{@link #getTypeExecutor(ThreadName)}。
     *
     * @param group    要执行的任务的组
     * @param name     任务的名称
     * @param runnable 要执行的任务
     * @param delay    执行给定任务之前的延迟时间
     * @param timeUnit {@link TimeUnit}
     *
     * @return {@link ScheduledFuture}
     *
     * @see #scheduleGroupCallable(ThreadBiz, String, Callable, long, TimeUnit)
     */
    @Deprecated
    ScheduledFuture<?> scheduleGroupRunnable(ThreadBiz group, String name, Runnable runnable, long delay,
            TimeUnit timeUnit);

    /**
     * 从指定的{@link ThreadBiz}获取{@link HandlerThread}，如果不存在，则会创建一个并启动它。
     *
     * @param group {@link ThreadBiz}
     * @param tag
     *
     * @return 从给定{@link ThreadBiz}获得的{@link HandlerThread}
     */
    @Deprecated
    HandlerThread obtainGroupThread(ThreadBiz group, String tag);

    /**
     * 从指定的{@link ThreadName}获取{@link HandlerThread}，如果不存在，则会创建一个。
     *
     * @param type {@link ThreadName}
     * @param tag
     *
     * @return 从给定{@link ThreadName}获得的{@link HandlerThread}
     *
     * @see #newTypeThread(ThreadName)
     */

    HandlerThread obtainTypeThread(ThreadName type, String tag);

    /**
     * 创建并启动一个HandlerThread。 create HandlerThread but not add to the map
     *
     * @param type type
     *
     * @return
     */
    HandlerThread newTypeThread(ThreadName type);

    /**
     * 创建并启动一个Thread。
     *
     * @param type type
     * @param task
     *
     * @return
     */
    Thread startTypeThread(ThreadName type, Runnable task);

    /**
     * 获取指定的{@link ThreadName}的{@link HandlerThread}，如果不存在则创建一个并启动它。
     *
     * @param type {@link ThreadName}
     *
     * @return 从给定{@link ThreadName}获得的{@link HandlerThread}
     *
     * @see #obtainTypeThread(ThreadName, String)
     */
    @Deprecated
    HandlerThread getTypeThreadAlways(ThreadName type);


    /**
     * 返回指定{@link ThreadBiz}的{@link SafeHandler}实例，它将在始终维护的{@link HandlerThread}中执行任务。
     * 返回的{@link SafeHandler}维护同一组的实例。
     *
     * @param group {@link ThreadBiz}
     *
     * @return 包裹的{@link SafeHandler}
     *
     * @see #getGroupMainHandler(ThreadBiz)
     * @see #obtainGroupThread(ThreadBiz, String)
     */
    @Deprecated
    SafeHandler getGroupHandler(ThreadBiz group);


    /**
     * @param group 组
     * @param flag  标志
     *
     * @return
     *
     * @see #getGroupHandler(ThreadBiz)
     */
    @Deprecated
    SafeHandler createGroupHandlerFlag(ThreadBiz group, boolean flag);

    /**
     * ThreadManager binds this handler to the main looper, so the callback runs on the main
     * thread.
     */
    @Deprecated
    SafeHandler createGroupHandlerCallback(ThreadBiz group, final SafeHandler.MessageCallback callback);

    /**
     * 返回SafeHandler，该SafeHandler封装指定的{@link ThreadBiz}的{@link android.os.Handler}实例，该{@link android.os.Handler}旨在将任务添加到{@link Looper#getMainLooper()}。
     * 返回的{@link SafeHandler}将维护同一组的实例。
     *
     * @param group {@link ThreadBiz}
     *
     * @return 包裹的{@link SafeHandler}
     *
     * @see #getGroupHandler(ThreadBiz)
     */
    @Deprecated
    SafeHandler getGroupMainHandler(ThreadBiz group);


    /**
     * @param group
     * @param looper 创建的handler将绑定到该{@link Looper}
     *
     * @return
     */
    @Deprecated
    SafeHandler createGroupHandler(ThreadBiz group, Looper looper);

    /**
     * @param group
     * @param looper
     * @param flag
     *
     * @return
     */
    @Deprecated
    SafeHandler createGroupHandlerWithFlag(ThreadBiz group, Looper looper, boolean flag);


    /**
     * @param group
     * @param callback
     *
     * @return
     *
     * @see android.os.Handler#Handler(Looper, Handler.Callback)
     */
    @Deprecated
    SafeHandler createGroupHandlerWithCallback(ThreadBiz group, Looper looper, final SafeHandler.MessageCallback callback);


    /**
     * 创建一个绑定到主线程{@link Looper}的新{@link SafeHandler}。
     *
     * @see #getGroupMainHandler(ThreadBiz)
     */
    @Deprecated
    SafeHandler createGroupMainHandler(ThreadBiz group);

    /**
     * @param type {@link ThreadName}
     *
     * @return 给定类型对应的{@link SubExecutor}
     */
    SubExecutor getTypeSubExecutor(ThreadName type);

    /**
     * 将给定任务添加到保留的线程池中。
     *
     * @param group    任务群
     * @param name     任务名称
     * @param runnable 要执行的Runnable
     */
    void postGroupTask(ThreadBiz group, String name, Runnable runnable);

    /**
     * 延迟之后通过{@link #postGroupTask(ThreadBiz, String, Runnable)}提交任务
     *
     * @param group    thread biz of runnable
     * @param name     runnable name
     * @param delay    delay to execute running
     * @param runnable running task
     */
    @Deprecated
    void postGroupTaskDelayed(final ThreadBiz group, final String name,
                              final Runnable runnable, long delay);


    /**
     * 将任务添加到指定{@link ThreadBiz}的调度线程池中，执行将被延迟指定的时间。
     *
     * @param group  thread biz of runnable
     * @param name   runnable name
     * @param command
     * @param delay  delay to execute running
     * @return
     */
    ScheduledFuture<?> scheduleGroupTask(final ThreadBiz group, final String name,
                                         final Runnable command, long delay);


    /**
     * 获取保留的线程池
     *
     * @return
     */
    TaskExecutor getReservedExecutor();


    /**
     * post runnable to the main thread {@link SafeHandler}.
     *
     * @param group
     * @param name     runnable name
     * @param runnable running task
     * @see #getGroupMainHandler(ThreadBiz)
     * @see #createGroupMainHandler(ThreadBiz)
     */
    void postMainHandlerTask(ThreadBiz group, String name, Runnable runnable);


    /**
     * post delayed runnable to the main thread {@link SafeHandler}
     *
     * @param group
     * @param name     runnable name
     * @param runnable running task
     * @see #getGroupMainHandler(ThreadBiz)
     * @see #createGroupMainHandler(ThreadBiz)
     */
    void postMainHandlerTaskDelayed(ThreadBiz group, String name, Runnable runnable, long delay);


    /**
     * remove runnable
     *
     * @param runnable
     */
    void removeMainTask(Runnable runnable);

    /**
     * 将给定任务添加到work线程池中。PS:チ_チ 禁止使用sleep，交给后台线程处理吧。
     *
     * @param group
     * @param name
     * @param runnable
     */
    void postWorkTask(ThreadBiz group, String name, Runnable runnable);

    /**
     * 将给定任务添加到指定{@link ThreadName}的{@link SubExecutor}中。
     *
     * @param type     任务类型
     * @param name     任务名称
     * @param delay
     * @param runnable 要执行的Runnable
     */
    void postTypeTask(ThreadName type, String name, Runnable runnable, boolean delay);


}
