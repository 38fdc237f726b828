// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): the host's threads: a() the worker
// runner, b() a main-thread runner, a(reason) the runner of a bind-service task.
package cc.suitalk.ipcinvoker.a;

public interface d_2 {
    cc.suitalk.ipcinvoker.m.a_2 a();

    cc.suitalk.ipcinvoker.m.a_2 b();

    d_2.a_2 a(String reason);

    interface a_2 {
        boolean a(Runnable runnable);
    }
}
