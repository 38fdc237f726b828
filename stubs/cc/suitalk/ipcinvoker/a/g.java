// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): the invoker's settings, filled by the
// host's init delegate: log sink and level, key-value store, executors, monitor, threads and the
// service class of each process.
package cc.suitalk.ipcinvoker.a;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cc.suitalk.ipcinvoker.BaseIPCService;
import cc.suitalk.ipcinvoker.i.b_2;

public class g {
    /** The settings in force, set once the host's delegate has run. */
    public static volatile g current;

    public cc.suitalk.ipcinvoker.n.a.a_2 logger;
    public int logLevel = android.util.Log.INFO;
    public cc.suitalk.ipcinvoker.n.b.b_2 keyValueStore;
    public a_2 executorFactory;
    public b_2 monitor;
    public d_2 threadProvider;
    public final Map<String, Class<? extends BaseIPCService>> services = new ConcurrentHashMap<>();

    public void a(cc.suitalk.ipcinvoker.n.a.a_2 logger) {
        this.logger = logger;
    }

    public void a(int logLevel) {
        this.logLevel = logLevel;
    }

    public void a(cc.suitalk.ipcinvoker.n.b.b_2 keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void a(a_2 executorFactory) {
        this.executorFactory = executorFactory;
    }

    public void a(b_2 monitor) {
        this.monitor = monitor;
    }

    public void a(d_2 threadProvider) {
        this.threadProvider = threadProvider;
    }

    public void a(String processName, Class<? extends BaseIPCService> serviceClass) {
        services.put(processName, serviceClass);
    }
}
