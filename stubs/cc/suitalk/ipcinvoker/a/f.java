// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): the host's init puppet, which gives the
// invoker its context and the delegate that configures it.
package cc.suitalk.ipcinvoker.a;

import android.content.Context;

public interface f {
    Context a();

    e b();
}
