// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): the facade. This host runs one process,
// so an invoke runs the task class in this process, off the caller's thread: on the host's executor
// when its init delegate gave one, reported to its monitor.
package cc.suitalk.ipcinvoker;

import android.os.SystemClock;

import java.lang.reflect.Constructor;
import java.util.concurrent.Executor;

import cc.suitalk.ipcinvoker.a.g;

public class l_2 {
    private static volatile boolean initialized;

    /** Initialises the invoker once per process. */
    public static void a() {
        initialized = true;
    }

    /**
     * Sets the invoker up from the host's puppet: its context, then the settings its init delegate
     * fills; the monitor is told when init ends.
     */
    public static void a(cc.suitalk.ipcinvoker.a.f puppet) {
        long start = SystemClock.elapsedRealtime();
        j_2.context = puppet.a();
        cc.suitalk.ipcinvoker.a.e delegate = puppet.b();
        g settings = new g();
        delegate.a(settings);
        delegate.b(settings);
        g.current = settings;
        initialized = true;
        if (settings.monitor != null) {
            settings.monitor.a(j_2.d(), SystemClock.elapsedRealtime() - start);
        }
    }

    /** Runs a new instance of the task class with the data and hands its result to the callback. */
    public static <T extends d_2<I, R>, I, R> void a(String processName, final I data, final Class<T> taskClass,
                                                    final g_2<R> callback) {
        final g settings = g.current;
        final String executorName = "IPCInvoker#TP-Thread-C-" + taskClass.getSimpleName();
        final k_2 task = new k_2(j_2.d(), processName, taskClass.getName());
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (settings != null && settings.monitor != null) {
                    settings.monitor.a(executorName, task, true);
                }
                T instance;
                try {
                    Constructor<T> constructor = taskClass.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    instance = constructor.newInstance();
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onCallback(null);
                    }
                    return;
                }
                instance.invoke(data, callback);
                if (settings != null && settings.monitor != null) {
                    settings.monitor.b(executorName, task, true);
                }
            }
        };
        Executor executor = settings == null || settings.executorFactory == null ? null : settings.executorFactory.a(executorName);
        if (executor != null) {
            executor.execute(run);
        } else {
            new Thread(run, executorName).start();
        }
    }
}
