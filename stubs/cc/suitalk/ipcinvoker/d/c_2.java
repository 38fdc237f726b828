// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): a receiver of the data sent to a process
// through one task class.
package cc.suitalk.ipcinvoker.d;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class c_2<T> {
    private static final Map<Class<?>, List<d_2<?>>> receivers = new ConcurrentHashMap<>();
    private final String processName;
    private final Class<? extends a_2<T>> taskClass;

    public c_2(String processName, Class<? extends a_2<T>> taskClass) {
        this.processName = processName;
        this.taskClass = taskClass;
    }

    /** Registers the callback for the data sent through the task class. */
    public void a(d_2<T> callback) {
        List<d_2<?>> list = receivers.get(taskClass);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            receivers.put(taskClass, list);
        }
        list.add(callback);
    }
}
