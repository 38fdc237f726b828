// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): an async task run in the target
// process, answering through the callback.
package cc.suitalk.ipcinvoker;

public interface d_2<I, R> {
    void invoke(I data, g_2<R> callback);
}
