/*
 * Gives the IPC invoker library an application context and its init delegate. The context comes
 * from BaseKit first and then from j_2.b(). If both are null, b_2.a() decides between throwing
 * IllegalStateException and logging a warning.
 */
package com.valdanor.ipc.ipcinvoker;

import android.content.Context;

import cc.suitalk.ipcinvoker.a.e;
import cc.suitalk.ipcinvoker.a.f;
import cc.suitalk.ipcinvoker.b_2;
import cc.suitalk.ipcinvoker.j_2;
import cc.suitalk.ipcinvoker.n.d_2;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.BaseKit;

public class IpcInvokerInitPuppetImpl implements f {
    private static final String TAG = "IPCInvoker.IPCInvokerInitPuppetImpl";

    @Override
    public Context a() {
        Context context = BaseKit.getContext();
        if (context == null) {
            Logger2.warn(TAG, "BaseApplication.getContext() got null.");
            Context appContext = j_2.b();
            if (appContext == null) {
                if (b_2.a()) {
                    throw new IllegalStateException("IPCInvokeLogic.getApplicationContext() got null.");
                } else {
                    Logger2.warn(TAG, "IPCInvokeLogic.getApplicationContext() got null.");
                }
            } else {
                context = appContext;
            }
        }
        // Null here only when both sources were null and b_2.a() returned false.
        return context;
    }

    @Override
    public e b() {
        d_2.a(TAG, "getInitDelegate");
        // A new delegate instance is created on every call.
        return new IpcInvokerInitDelegate();
    }
}
