package com.valdanor.basiccomponent.titan.push;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.multicast.ITitanMulticastHandler;

/**
 * A registered multicast handler and the thread it wants its messages on.
 */
public class TitanMulticastHandlerDelegate {
    private final ITitanMulticastHandler handler;
    private boolean dispatchInMainThread;

    public TitanMulticastHandlerDelegate(ITitanMulticastHandler handler) {
        this.handler = handler;
    }

    public ITitanMulticastHandler getTitanMulticastHandler() {
        return handler;
    }

    public boolean isDispatchInMainThread() {
        return dispatchInMainThread;
    }

    public void setDispatchInMainThread(boolean dispatchInMainThread) {
        this.dispatchInMainThread = dispatchInMainThread;
    }

    public boolean handleMessage(TitanMulticastMsg msg) {
        return handler.handleMessage(msg);
    }
}
