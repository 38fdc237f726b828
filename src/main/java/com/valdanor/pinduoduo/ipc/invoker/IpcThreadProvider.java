/*
 * Supplies executors and a bind-service posting hook, all backed by ThreadPoolManager under
 * ThreadBiz.BS. The worker runner is built once, lazily, and then shared, while a new main runner
 * is built on every call. The hook from a(reason) posts each runnable to the IPCInvokerBindService
 * thread, then reports how long the runnable waited before it started.
 */
package com.valdanor.pinduoduo.ipc.invoker;

import android.os.SystemClock;

import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.ipc.util.BooleanFlags;
import com.valdanor.pinduoduo.ipc.report.MonitorEvent;

public class IpcThreadProvider implements cc.suitalk.ipcinvoker.a.d_2 {

    /**
     * volatile, so the double-checked lazy creation in a() makes a fully built runner visible to
     * other threads.
     */
    volatile cc.suitalk.ipcinvoker.m.a_2 workerExecutor;

    @Override
    public cc.suitalk.ipcinvoker.m.a_2 a() {
        if (workerExecutor == null) {
            synchronized (this) {
                if (workerExecutor == null) {
                    workerExecutor = new NamedTaskRunner("IPCInvoker#Worker", ThreadPoolManager.getInstance().createGroupHandlerFlag(ThreadBiz.BS, true));
                }
            }
        }
        return workerExecutor;
    }

    @Override
    public cc.suitalk.ipcinvoker.m.a_2 b() {
        // Nothing is cached: every call builds a new NamedTaskRunner and a new main handler.
        return new NamedTaskRunner("IPCInvoker#Main", ThreadPoolManager.getInstance().createGroupMainHandler(ThreadBiz.BS));
    }

    @Override
    public cc.suitalk.ipcinvoker.a.d_2.a_2 a(final String reason) {
        return runnable -> postBindServiceTask(reason, runnable);
    }

    private static boolean postBindServiceTask(final String reason, final Runnable runnable) {
        final long startTime = SystemClock.elapsedRealtime();
        ThreadPoolManager.getInstance().postTypeTask(ThreadName.IPCInvokerBindService, reason, () -> runAndReportSwitch(startTime, runnable), true);
        // Returns true unconditionally.
        return true;
    }

    private static void runAndReportSwitch(long startTime, Runnable runnable) {
        // costTime is measured before run, so it is the queue delay rather than the runnable's own
        // time; posted at 1000 ms and started at 1040 ms gives 40.
        long costTime = SystemClock.elapsedRealtime() - startTime;
        runnable.run();
        MonitorEvent.report(10679L, meb -> reportThreadSwitch(costTime, meb));
    }

    private static void reportThreadSwitch(long costTime, MonitorEvent meb) {
        meb.put("moduleId", "threadSwitchingTime")
                .put("subType", "bindService")
                .put("isForeground", BooleanFlags.toFlag(cc.suitalk.ipcinvoker.n.a_2.a()))
                .put("exp", "")
                .put("costTime", costTime)
                .send();
    }
}
