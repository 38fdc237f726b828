// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): makes the executor that runs the tasks
// of one invoker thread name.
package cc.suitalk.ipcinvoker.a;

import java.util.concurrent.Executor;

public interface a_2 {
    Executor a(String threadName);
}
