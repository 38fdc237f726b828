/*
 * Configures the IPC invoker library when it initializes and registers two IPC service classes by
 * process name. The first callback installs a log bridge, an MMKV key-value storage, a monitor, a
 * thread provider and an executor factory. For each name it is given, the factory picks a
 * thread-pool group and wraps it as an Executor that posts each runnable as a task. The second
 * callback maps the main and titan process names, resolved from the context j_2.a() returns, to
 * their service classes.
 */
package com.valdanor.ipc.ipcinvoker;

import android.content.Context;

import cc.suitalk.ipcinvoker.a.b_2;
import cc.suitalk.ipcinvoker.a.g;
import cc.suitalk.ipcinvoker.j_2;

import com.valdanor.logger.Logger2;
import com.valdanor.ipc.ipcinvoker.service.MainProcessIPCService;
import com.valdanor.ipc.ipcinvoker.service.TitanProcessIPCService;
import com.valdanor.pinduoduo.executor.SubExecutor;
import com.valdanor.pinduoduo.executor.TaskRunnable;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.ipc.invoker.IpcInvokerMonitor;
import com.valdanor.pinduoduo.ipc.invoker.IpcLogBridge;
import com.valdanor.pinduoduo.ipc.invoker.IpcThreadProvider;
import com.valdanor.pinduoduo.ipc.invoker.MmkvKeyValueStorage;

import java.util.concurrent.Executor;

public class IpcInvokerInitDelegate extends b_2 {
    @Override
    public void a(g advanced) {
        advanced.a(new IpcLogBridge());
        if (j_2.c()) {
            advanced.a(1);
        }
        advanced.a(new MmkvKeyValueStorage());
        Logger2.info("IPC.IPCInvokerInitDelegateImpl", "onInitialize");

        // The library calls this factory with a process name and gets back an Executor bound to
        // the matching thread group.
        advanced.a(processName -> createExecutor(processName));
        advanced.a(new IpcInvokerMonitor(""));
        advanced.a(new IpcThreadProvider());
    }

    private static Executor createExecutor(String processName) {
        // The group is resolved once per executor, so every runnable given to that executor goes
        // to the same group.
        SubExecutor subExecutor = IpcInvokerInitDelegate.getGroup(processName);
        return runnable -> IpcInvokerInitDelegate.executeOnGroup(subExecutor, runnable);
    }

    private static SubExecutor getGroup(String processName) {
        ThreadName groupName;
        // Names starting with "IPCInvoker#TP-Thread-S-" use the IPCInvokerS group; null or any
        // other name falls back to IPCInvokerC.
        if (processName != null && processName.startsWith("IPCInvoker#TP-Thread-S-")) {
            groupName = ThreadName.IPCInvokerS;
        } else {
            groupName = ThreadName.IPCInvokerC;
        }
        return ThreadPoolManager.getInstance().getTypeSubExecutor(groupName);
    }

    private static void executeOnGroup(final SubExecutor group, final Runnable task) {
        // Each runnable is wrapped in a TaskRunnable and posted to the group under the fixed task
        // name "IPCInvoker#execute".
        group.postTask("IPCInvoker#execute", (TaskRunnable) () -> runDirectly(task));
    }

    private static void runDirectly(Runnable task) {
        task.run();
    }

    @Override
    public void b(g registry) {
        final Context baseContext = j_2.a();
        registry.a(MainProcessIPCService.getProcessName(baseContext), MainProcessIPCService.class);
        // TitanProcessIPCService.getProcessName builds the package name plus ":titan" on its first
        // call and then returns that cached value.
        registry.a(TitanProcessIPCService.getProcessName(baseContext), TitanProcessIPCService.class);
    }
}
