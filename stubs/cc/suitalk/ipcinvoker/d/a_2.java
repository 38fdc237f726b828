// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): the base of a task whose data is sent to
// the receivers registered for it (c_2).
package cc.suitalk.ipcinvoker.d;

public class a_2<T> {
}
