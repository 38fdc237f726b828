package com.valdanor.basiccomponent.titan.push;

/**
 * A registered binary push handler and the thread it wants its messages on.
 */
public class TitanPushBinaryHandlerDelegate {
    private final ITitanPushBinaryHandler handler;
    private boolean dispatchInMainThread;

    public TitanPushBinaryHandlerDelegate(ITitanPushBinaryHandler handler) {
        this.handler = handler;
    }

    public ITitanPushBinaryHandler getHandler() {
        return handler;
    }

    public boolean isDispatchInMainThread() {
        return dispatchInMainThread;
    }

    public void setDispatchInMainThread(boolean dispatchInMainThread) {
        this.dispatchInMainThread = dispatchInMainThread;
    }
}
