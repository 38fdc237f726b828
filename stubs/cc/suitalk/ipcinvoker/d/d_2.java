// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): the callback of a receiver.
package cc.suitalk.ipcinvoker.d;

public interface d_2<T> {
    void onCallback(T data);
}
