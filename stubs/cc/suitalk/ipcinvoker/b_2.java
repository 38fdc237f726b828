// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): whether the invoker runs in debug mode,
// where a missing context is an error rather than a warning.
package cc.suitalk.ipcinvoker;

public class b_2 {
    public static boolean a() {
        return j_2.c();
    }
}
