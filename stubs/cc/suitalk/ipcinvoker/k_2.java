// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): one invoke as the monitor sees it:
// b the invoking process, c the executing process, f the task class, g its extra data.
package cc.suitalk.ipcinvoker;

import cc.suitalk.ipcinvoker.i.b_2;

public class k_2 {
    public final String b;
    public final String c;
    public final String f;
    public final b_2.a_2 g;

    public k_2(String invokeProcess, String execProcess, String taskClass) {
        this.b = invokeProcess;
        this.c = execProcess;
        this.f = taskClass;
        this.g = new b_2.a_2(this);
    }
}
