// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): an invoker bound to one process.
package cc.suitalk.ipcinvoker;

public class i_2 {
    private final String processName;

    public i_2(String processName) {
        this.processName = processName;
    }
}
