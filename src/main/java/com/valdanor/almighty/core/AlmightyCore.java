/*
 * Lazily created singleton that connects a process to the framework. init stores the shared
 * application Context, logger and process state. In a support process it also adds a TraceWriter
 * to listeners, logs which process it runs in and records a ProcessBridge for the host. The logger
 * and state fields must be set before logProcessInfo, which reads both.
 */
package com.valdanor.almighty.core;

import android.content.Context;

import com.valdanor.almighty.core.process.ProcessBridge;
import com.valdanor.almighty.core.state.ProcessState;
import com.valdanor.almighty.core.trace.TraceWriter;
import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.util.LazyHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class AlmightyCore {

    /**
     * Static so code without the instance can reach the Context; every init call replaces it.
     */
    public static Context appContext;
    private static final LazyHolder<AlmightyCore> holder = new LazyHolder<AlmightyCore>() {
        @Override
        protected AlmightyCore createInstance() {
            return new AlmightyCore();
        }
    };

    private Set<Object> listeners;
    private List<Runnable> pendingTasks;
    private Logger logger;
    private ProcessState state;
    private Set<Object> tasks;

    private AlmightyCore() {
        listeners = new CopyOnWriteArraySet<>();
        tasks = new HashSet<>();
        pendingTasks = new CopyOnWriteArrayList<>();
        state = new ProcessState();
    }

    public static AlmightyCore getInstance() {
        return holder.get();
    }

    /**
     * @param host     宿主
     * @param appCtx   应用全局Context
     * @param state    进程状态
     * @param log      日志接口
     */
    public void init(AlmightyHost host, Context appCtx, ProcessState state, Logger log) {
        if (state == null || log == null) {
            throw new IllegalArgumentException("args can't be null");
        }

        appContext = appCtx;

        // Cleared so a repeated init does not keep a TraceWriter from an earlier call.
        listeners.clear();

        logger = log;
        // Must run before logProcessInfo, which reads the field, not the parameter.
        setState(state);

        if (state.isSupportProcess()) {
            TraceWriter appender = new TraceWriter();
            listeners.add(appender);

            logProcessInfo();

            tasks.add(new ProcessBridge(host));
        }
    }

    public void setState(ProcessState state) {
        this.state = state;
    }

    private void logProcessInfo() {
        logger.log(String.format("Run Almighty in process %s", state.isMainProcess() ? "main" : "support"));
    }

}
