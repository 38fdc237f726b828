// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): a runner that takes a task.
package cc.suitalk.ipcinvoker.m;

public interface a_2 {
    boolean a(Runnable runnable);
}
