package com.valdanor.basiccomponent.titan.push;

/**
 * A registered text push handler and the thread it wants its messages on.
 */
public class TitanPushHandlerDelegate {
    private final ITitanPushHandler handler;
    private boolean dispatchInMainThread;

    public TitanPushHandlerDelegate(ITitanPushHandler handler) {
        this.handler = handler;
    }

    public ITitanPushHandler getHandler() {
        return handler;
    }

    public boolean isDispatchInMainThread() {
        return dispatchInMainThread;
    }

    public void setDispatchInMainThread(boolean dispatchInMainThread) {
        this.dispatchInMainThread = dispatchInMainThread;
    }
}
