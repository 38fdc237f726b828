// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): the host's log sink (android.util.Log
// levels).
package cc.suitalk.ipcinvoker.n.a;

public interface a_2 {
    void a(int level, String group, String message, Object... args);
}
