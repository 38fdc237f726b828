/*
 * Gives the process one TaskScheduler facade whose every method forwards unchanged to a delegate
 * chosen when the singleton is built. The singleton is created the first time getInstance loads
 * InstanceHolder; the constructor then instantiates implClass if it is set, otherwise a
 * ThreadManager, and fails with IllegalStateException if it ends with no delegate. Older
 * group-keyed calls (ThreadBiz) and newer type-keyed calls (ThreadName) add no logic of their own.
 * The two static helpers rename threads directly and do not touch the delegate.
 */
package com.valdanor.pinduoduo.executor;

import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager implements TaskScheduler {

    /**
     * Holder idiom: the JVM runs InstanceHolder's initializer once, thread-safely, on the first
     * call. If the constructor throws, that call gets ExceptionInInitializerError and later calls
     * get NoClassDefFoundError.
     */
    public static ThreadPoolManager getInstance() {
        return InstanceHolder.instance;
    }

    //实现类，如果没有提供，则使用默认的实现
    private static Class<? extends TaskScheduler> implClass;
    /**
     * Assigned once in the constructor and dereferenced by every forwarding method; implClass, by
     * contrast, is read only in the constructor, so setting it after the first getInstance changes
     * nothing.
     */
    private TaskScheduler impl;


    private ThreadPoolManager() {
        try {
            if (implClass != null) {
                // Class.newInstance needs an accessible no-argument constructor and rethrows
                // whatever that constructor throws, including checked exceptions, which the
                // Throwable catch below also takes.
                impl = implClass.newInstance();
            } else {
                impl = new ThreadManager();
            }
            if (impl != null) {
                // The early return still passes through finally, where the non-null impl skips the
                // throw.
                return;
            }
        } catch (IllegalAccessException e) {
            Log.e(ThreadConfig.TAG, "newInstance", e);
        } catch (InstantiationException e) {
            Log.e(ThreadConfig.TAG, "newInstance", e);
        } catch (Throwable e) {
            Log.e(ThreadConfig.TAG, "newInstance ", e);
        } finally {
            // finally runs on every path, so a failed implClass instantiation is logged above and
            // then replaced by IllegalStateException; it does not fall back to ThreadManager.
            if (impl == null) {
                throw new IllegalStateException("No implementation found for threadpool");
            }
        }
    }

    private static class InstanceHolder {
        static ThreadPoolManager instance = new ThreadPoolManager();
    }

    @Override
    @Deprecated
    public HandlerThread obtainGroupThread(ThreadBiz group, String priority) {
        // Like every override here, a one-line pass-through; threading and null handling are
        // whatever impl does.
        return impl.obtainGroupThread(group, priority);
    }

    /// -------------------------------------------------  以下下为过期接口 -----------------------------------------------

    @Deprecated
    @Override
    public SafeHandler getGroupHandler(ThreadBiz group) {
        return impl.getGroupHandler(group);
    }

    @Deprecated
    @Override
    public SafeHandler createGroupMainHandler(ThreadBiz group) {
        return impl.createGroupMainHandler(group);
    }

    @Deprecated
    @Override
    public SafeHandler createGroupHandlerWithCallback(ThreadBiz group, Looper looper, SafeHandler.MessageCallback cb) {
        return impl.createGroupHandlerWithCallback(group, looper, cb);
    }

    @Deprecated
    @Override
    public SafeHandler createGroupHandlerFlag(ThreadBiz group, boolean allowCore) {
        return impl.createGroupHandlerFlag(group, allowCore);
    }

    @Deprecated
    @Override
    public SafeHandler createGroupHandlerCallback(ThreadBiz group, SafeHandler.MessageCallback cb) {
        return impl.createGroupHandlerCallback(group, cb);
    }


    @Deprecated
    @Override
    public SafeHandler getGroupMainHandler(ThreadBiz group) {
        return impl.getGroupMainHandler(group);
    }

    @Deprecated
    @Override
    public SafeHandler createGroupHandler(ThreadBiz group, Looper looper) {
        return impl.createGroupHandler(group, looper);
    }

    @Deprecated
    @Override
    public SafeHandler createGroupHandlerWithFlag(ThreadBiz group, Looper looper, boolean allowCore) {
        return impl.createGroupHandlerWithFlag(group, looper, allowCore);
    }


    /// -------------------------------------------------  上面为过期接口 -----------------------------------------------

    @Override
    public HandlerThread obtainTypeThread(ThreadName name, String priority) {
        // From here the calls are keyed by ThreadName rather than ThreadBiz; each ThreadName
        // already carries its ThreadBiz through getGroup.
        return impl.obtainTypeThread(name, priority);
    }

    @Override
    public HandlerThread newTypeThread( ThreadName name ) {
        return impl.newTypeThread( name );
    }

    @Override
    public Thread startTypeThread(ThreadName name, Runnable runnable) {
        return impl.startTypeThread(name, runnable);
    }

    @Deprecated
    @Override
    public HandlerThread getTypeThreadAlways(ThreadName name) {
        return impl.getTypeThreadAlways(name);
    }

    @Deprecated
    @Override
    public TaskExecutor getTypeExecutor(ThreadName name) {
        return impl.getTypeExecutor(name);
    }

    @Deprecated
    @Override
    public ScheduledFuture<?> scheduleGroupRunnable(ThreadBiz group, String priority, Runnable runnable, long initialDelay, TimeUnit unit) {
        return impl.scheduleGroupRunnable(group, priority, runnable, initialDelay, unit);
    }

    @Deprecated
    @Override
    public <V> Future<V> scheduleGroupCallable(ThreadBiz group, String priority, Callable<V> callable, long initialDelay, TimeUnit unit) {
        return impl.scheduleGroupCallable(group, priority, callable, initialDelay, unit);
    }

    @Override
    public void postGroupTask(ThreadBiz group, String priority, Runnable task) {
        impl.postGroupTask(group, priority, task);
    }

    @Deprecated
    @Override
    public void postGroupTaskDelayed(ThreadBiz group, String priority, Runnable task, long delayed) {
        impl.postGroupTaskDelayed(group, priority, task, delayed);
    }

    @Override
    public ScheduledFuture<?> scheduleGroupTask(ThreadBiz group, String priority, Runnable runnable, long delay) {
        return impl.scheduleGroupTask(group, priority, runnable, delay);
    }

    @Override
    public TaskExecutor getReservedExecutor() {
        return impl.getReservedExecutor();
    }

    @Override
    public void postMainHandlerTask(ThreadBiz group, String priority, Runnable task) {
        impl.postMainHandlerTask(group, priority, task);
    }

    @Override
    public void postMainHandlerTaskDelayed(ThreadBiz group, String priority, Runnable task, long delayed) {
        impl.postMainHandlerTaskDelayed(group, priority, task, delayed);
    }

    @Override
    public void removeMainTask(Runnable task) {
        impl.removeMainTask(task);
    }

    @Override
    public void postWorkTask(ThreadBiz group, String priority, Runnable task) {
        impl.postWorkTask(group, priority, task);
    }

    public void execute(ThreadName name, String priority, Runnable task) {
        // Shorthand for postTypeTask with allowCore fixed to false.
        impl.postTypeTask(name, priority, task, false);
    }

    @Override
    public void postTypeTask(ThreadName name, String priority, Runnable task, boolean allowCore) {
        impl.postTypeTask(name, priority, task, allowCore);
    }

    @Override
    public SubExecutor getTypeSubExecutor(ThreadName name) {
        return impl.getTypeSubExecutor( name);
    }

    /**
     * @param biz      require specify an biz thread
     * @param tag      like "foo.bar", but not "foo.bar,foo.bar"
     *                 <p>
     *                 set for current thread only
     */
    public static void nameCurrentThread(ThreadBiz biz, String tag) {
        // Renames only the calling thread; other threads keep their names.
        setThreadName(Thread.currentThread(), biz, tag);
    }


    public static void setThreadName(Thread t, ThreadBiz biz, String tag) {
        // Builds tag + '#' + suffix, turning each dot into a dash because replaceAll takes a regex
        // and "\\." matches a literal dot: Network with "foo.bar" gives "NW#foo-bar". Commas stay,
        // and a null biz or tag throws NullPointerException.
        t.setName(biz.getTag() + '#' + tag.replaceAll("\\.", "-"));
    }


}
