// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): the host's key-value store.
package cc.suitalk.ipcinvoker.n.b;

public interface b_2 {
    boolean a(String key, String value);

    String b(String key, String defaultValue);
}
