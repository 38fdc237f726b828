/*
 * Runs a callback after the referent of a registered PhantomReference has been collected. The
 * constructor tries to load the papmCommon native library, recording success in soLoaded, and then
 * posts one endless task on the AutoCleaner executor. That task waits on the callbacks map while
 * it is empty, then blocks on the reference queue. Each dequeued reference is removed from the
 * map, and its callback runs under the map's lock. Code that fills the map must lock on it and
 * notify it, or the task stays parked in wait.
 */
package com.valdanor.pinduoduo.apm.common;

import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Map;

public class FinalizeWatcher {
    /**
     * References must be created against this queue, since the watch task dequeues only from it.
     */
    private ReferenceQueue<Object> referenceQueue = new ReferenceQueue();
    /**
     * PhantomReference keeps Object identity equality, so a lookup finds only the same instance.
     * The map's monitor is both its lock and the wake-up signal for the watch task.
     */
    private Map<PhantomReference, FinalizeCallback> callbacks = new HashMap();
    private boolean soLoaded = false;

    private FinalizeWatcher() {
        // A failed load is logged and swallowed, so construction still succeeds and the watch task
        // still starts.
        try {
            System.loadLibrary("papmCommon");
            soLoaded = true;
            PapmLogger.logInfo("FinalizeWatcher", "papmCommon so load success.");
        } catch (Throwable t) {
            PapmLogger.logInfoWithThrowable("FinalizeWatcher", "papmCommon so load fail.", t);
        }
        startWatchThread();
    }

    private void startWatchThread() {
        ThreadPoolManager.getInstance().getTypeSubExecutor(ThreadName.AutoCleaner).postTask("FinalizeWatcher#startWatchThread", new Runnable() {
            @Override
            public void run() {
                // The loop has no exit; an interrupt is logged and the loop carries on.
                do {
                    synchronized (callbacks) {
                        // An if, not a while: after any wake-up the task goes on to block on the
                        // queue even if the map is still empty.
                        if (callbacks.isEmpty()) {
                            try {
                                PapmLogger.logInfo("FinalizeWatcher", "finalizeCallbacks is empty, wait.");
                                callbacks.wait();
                            } catch (InterruptedException e) {
                                PapmLogger.logInfoWithThrowable("FinalizeWatcher", "InterruptedException 1", e);
                            }
                        }
                    }
                    PapmLogger.logInfo("FinalizeWatcher", "finalizeCallbacks not empty, watch referenceQueue.");
                    try {
                        // This blocks outside the lock, so other code can take the map's lock
                        // while the task waits for a collection.
                        PhantomReference reference = (PhantomReference) referenceQueue.remove();
                        synchronized (callbacks) {
                            // A reference that is not in the map yields null and is skipped.
                            FinalizeCallback finalizeCallback = callbacks.remove(reference);
                            PapmLogger.logInfo("FinalizeWatcher", "referenceQueue.remove: " + reference + " callback: " + finalizeCallback);
                            if (finalizeCallback != null) {
                                // A throw from a callback is logged so the loop survives.
                                try {
                                    finalizeCallback.onFinalized();
                                } catch (Throwable e) {
                                    PapmLogger.logInfoWithThrowable("FinalizeWatcher", "onFinalize error.", e);
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        PapmLogger.logInfoWithThrowable("FinalizeWatcher", "InterruptedException 2", e);
                    }
                } while (true);
            }
        });
    }

    native static void applyFreeFunction(long objPtr, long freeFuncPtr);

    public interface FinalizeCallback {
        void onFinalized();
    }
}
