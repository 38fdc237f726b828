// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): the init delegate; a(g) sets the
// invoker's parts, b(g) registers the processes' services.
package cc.suitalk.ipcinvoker.a;

public interface e {
    void a(g initializer);

    void b(g registry);
}
