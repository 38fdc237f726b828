// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): the default init delegate, which sets
// nothing; hosts override what they configure.
package cc.suitalk.ipcinvoker.a;

public abstract class b_2 implements e {
    @Override
    public void a(g initializer) {
    }

    @Override
    public void b(g registry) {
    }
}
