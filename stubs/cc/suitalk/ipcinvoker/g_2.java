// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): the result callback of an invoke.
package cc.suitalk.ipcinvoker;

public interface g_2<R> {
    void onCallback(R result);
}
