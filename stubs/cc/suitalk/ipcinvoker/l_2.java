// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): the facade. This host runs one process,
// so an invoke runs the task class in this process, off the caller's thread.
package cc.suitalk.ipcinvoker;

import java.lang.reflect.Constructor;

public class l_2 {
    private static volatile boolean initialized;

    /** Initialises the invoker once per process. */
    public static void a() {
        initialized = true;
    }

    /** Runs a new instance of the task class with the data and hands its result to the callback. */
    public static <T extends d_2<I, R>, I, R> void a(String processName, final I data, final Class<T> taskClass,
                                                    final g_2<R> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                T task;
                try {
                    Constructor<T> constructor = taskClass.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    task = constructor.newInstance();
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onCallback(null);
                    }
                    return;
                }
                task.invoke(data, callback);
            }
        }, "IPCInvoker#" + taskClass.getSimpleName()).start();
    }
}
