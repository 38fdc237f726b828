/*
 * Runs camera operations one at a time. Each Operation is appended to a list under a fair lock,
 * only the head is posted to the camera thread, and it stays at the head until removeOperation is
 * called with its name. That call fires the listener, releases the latch and posts the next head.
 * Close and finalDispose first fail every waiting non-terminal entry. Listener results go to the
 * dispatcher handler unless they are marked immediate or sent as part of a dispose.
 */
package com.valdanor.pdd_av_foundation.androidcamera.camera1;

import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.listener.BrightnessListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ProgressListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ReadyListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ReleaseCallback;
import com.valdanor.pdd_av_foundation.androidcamera.listener.SelectionListener;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStats;
import com.valdanor.pinduoduo.executor.SafeHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class OperationQueue {

    private final String logTag = "AtomicOperationTool_" + hashCode();

    private List<Operation> operations = new ArrayList<>();

    private SafeHandler dispatcher;

    private SafeHandler cameraThread;

    private CameraStats operationListener;

    /**
     * Fair lock, so threads adding and removing operations take it in arrival order.
     */
    private ReentrantLock lock = new ReentrantLock(true);

    /**
     * Becomes true when a finalDispose operation is added and is not reset in this class.
     */
    private AtomicBoolean finalDisposed = new AtomicBoolean(false);

    /**
     * executeTime is 0 until executeNext posts the task and then holds the post time; -1 marks an
     * entry parked after finalDispose, which executeNext never starts. addOperation sets latch for
     * close entries only.
     */
    public static class Operation {
        public String name;
        public Runnable task;
        /**
         * When true, the listener runs inline on the thread that calls removeOperation instead of
         * being posted to the dispatcher.
         */
        public boolean immediate;
        public long executeTime;
        public long enqueueTime;
        public CountDownLatch latch;
        public String type;
        public ProgressListener openListener;
        public ReleaseCallback closeListener;
        public SelectionListener switchListener;
        public BrightnessListener sizeListener;
        public ReadyListener restartListener;

        public Operation(Runnable task, String name, String type) {
            this.name = name;
            this.task = task;
            this.type = type;
            this.enqueueTime = SystemClock.elapsedRealtime();
        }
    }

    public OperationQueue(SafeHandler dispatcher, SafeHandler cameraThread, CameraStats operationListener) {
        this.dispatcher = dispatcher;
        this.cameraThread = cameraThread;
        this.operationListener = operationListener;
    }

    /**
     * Returns the new latch for a close operation, and null for other types and for any call after
     * finalDispose, so only close callers can wait for completion.
     */
    public CountDownLatch addOperation(Operation operation) {
        if (finalDisposed.get()) {
            lock.lock();
            // After finalDispose, a live camera thread means the entry is kept but never run; it
            // is failed when the finalDispose entry is removed.
            if (isCameraThreadAlive()) {
                Logger2.info(logTag, "addAnOperation never executed:" + operation.name);
                operation.executeTime = -1;
                operations.add(operation);
            } else {
                // With the thread dead, the whole queue is failed and this entry gets a failure
                // callback with dispose set, so it runs inline.
                removeAllOnCameraThreadDead();
                Logger2.info(logTag, "addAnOperation fail:" + operation.name);
                runCallback(operation, false, 0, true);
                operationListener.endRequest(operation.name);
            }
            lock.unlock();
            return null;
        }
        this.lock.lock();
        // A close or finalDispose first drops every queued non-terminal operation that has not
        // started, reporting each one as failed.
        if (isTerminalAction(operation.type)) {
            removeUnexecuted();
        }
        if ("close".equals(operation.type)) {
            operation.latch = new CountDownLatch(1);
        }
        Logger2.info(logTag, "addAnOperation: " + operation.name);
        operations.add(operation);
        if ("finalDispose".equals(operation.type)) {
            finalDisposed.set(true);
        }
        // If the list was empty, this entry is the head and is posted now; otherwise it waits
        // until the entries before it are removed.
        executeNext();
        lock.unlock();
        return operation.latch;
    }

    private boolean isTerminalAction(String type) {
        return "close".equals(type) || "finalDispose".equals(type);
    }

    /**
     * Removes only the first entry whose name matches, passing result, code and terminal to its
     * listener. A name that is not found is logged and the queue still advances.
     */
    public void removeOperation(String operationName, boolean result, int code, boolean terminal) {
        if (operationName == null) {
            return;
        }
        this.lock.lock();
        int i = 0;
        Operation operation = null;
        long cur = SystemClock.elapsedRealtime();
        while (i < operations.size()) {
            if (!operations.get(i).name.equals(operationName)) {
                i++;
                continue;
            }
            operation = operations.get(i);
            operations.remove(i);
            runCallback(operation, result, code, terminal);
            Logger2.info(logTag, "removeAnOperation at index " + i + " with execute cost " + (cur - operation.executeTime) + ": " + operation.name + "|" + result);
            if (operation.latch != null) {
                operation.latch.countDown();
            }
            // Removing finalDispose fails all remaining entries, including those parked with
            // executeTime -1.
            if ("finalDispose".equals(operation.type)) {
                removeAllOnCameraThreadDead();
            }

            break;
        }
        if (operation == null) {
            Logger2.info(logTag, "removeAnOperation not found: " + operationName + "|" + "unKnown" + "|" + result);
        }
        executeNext();
        lock.unlock();
    }

    private boolean isCameraThreadAlive() {
        return cameraThread != null && cameraThread.getLooper().getThread().isAlive();
    }

    /**
     * Posts the head only while its executeTime is 0, so a second call while it runs does nothing.
     * A dead camera thread fails the queue instead.
     */
    private void executeNext() {
        if (!isCameraThreadAlive()) {
            removeAllOnCameraThreadDead();
            return;
        }
        if (operations.size() > 0 && operations.get(0).executeTime == 0) {
            operations.get(0).executeTime = SystemClock.elapsedRealtime();
            long delay = operations.get(0).executeTime - operations.get(0).enqueueTime;
            Logger2.info(logTag, "execute operation with delay  " + delay + ": " + operations.get(0).name);
            if (cameraThread != null) {
                cameraThread.postTask("runOnCameraThread", operations.get(0).task);
            }
        }
    }

    /**
     * finalDispose entries are kept. Each other entry has its latch released, its listener failed
     * and its request ended in the stats before it is removed.
     */
    private void removeAllOnCameraThreadDead() {
        if (operations.isEmpty()) {
            return;
        }
        Logger2.info(logTag, "removeAllOperationWhenCameraThreadDead");
        Iterator<Operation> operationIterator = operations.iterator();
        while (operationIterator.hasNext()) {
            Operation operation = operationIterator.next();
            if ("finalDispose".equals(operation.type)) {
                continue;
            }
            if (operation.latch != null) {
                operation.latch.countDown();
            }
            runCallback(operation, false, 0, false);
            operationListener.endRequest(operation.name);
            operationIterator.remove();
        }
    }

    /**
     * Entries already started and terminal ones are kept, and with at most one entry nothing is
     * removed.
     */
    private void removeUnexecuted() {
        if (operations.size() <= 1) {
            return;
        }
        Logger2.info(logTag, "deleteUnExecutedOperations");
        Iterator<Operation> operationIterator = operations.iterator();
        while (operationIterator.hasNext()) {
            Operation operation = operationIterator.next();
            if (isTerminalAction(operation.type) || operation.executeTime != 0) {
                continue;
            }
            runCallback(operation, false, 0, false);
            operationListener.endRequest(operation.name);
            operationIterator.remove();
        }
    }

    /**
     * Only open, close, switch, changeSize and restart have listeners, and other types or a
     * missing listener give no callback. Example: a switch with success true and code 1 leads to
     * onSelected(1), posted to the dispatcher unless immediate or dispose is set.
     */
    private void runCallback(Operation operation, boolean success, int code, boolean dispose) {
        if (operation == null) {
            return;
        }
        String cbName;
        Runnable runnable;
        if ("open".equals(operation.type)) {
            if (operation.openListener == null) {
                return;
            }
            cbName = logTag + "onOpenFinish";
            runnable = () -> notifyOpenResult(success, operation, code);
        } else if ("close".equals(operation.type)) {
            if (operation.closeListener == null) {
                return;
            }
            cbName = logTag + "onCloseFinish";
            runnable = () -> notifyCloseResult(operation);
        } else if ("switch".equals(operation.type)) {
            if (operation.switchListener == null) {
                return;
            }
            cbName = logTag + "onSwitchFinish";
            runnable = () -> notifySwitchResult(success, operation, code);
        } else if ("changeSize".equals(operation.type)) {
            if (operation.sizeListener == null) {
                return;
            }
            cbName = logTag + "onChangeSizeFinish";
            runnable = () -> notifySizeResult(success, operation, code);
        } else if ("restart".equals(operation.type)) {
            if (operation.restartListener == null) {
                return;
            }
            cbName = logTag + "onRestartFinish";
            runnable = () -> notifyRestartResult(success, operation, code);
        } else {
            return;
        }
        if (dispose || operation.immediate) {
            runnable.run();
        } else {
            dispatcher.postTask(cbName, runnable);
        }
    }

    /**
     * Success maps to onCameraOpened, and failure maps to onCameraOpenError with the error code.
     */
    private void notifyOpenResult(boolean success, Operation operation, int code) {
        if (success) {
            Logger2.info(logTag, "dealWithCallback mExternOpenListener.onCameraOpened()");
            operation.openListener.onCameraOpened();
        } else {
            Logger2.info(logTag, "dealWithCallback mExternOpenListener.onCameraOpenError()");
            operation.openListener.onCameraOpenError(code);
        }
    }

    /**
     * The close listener hears onRelease whether the close succeeded or failed.
     */
    private void notifyCloseResult(Operation operation) {
        Logger2.info(logTag, "dealWithCallback mExternCloseListener.onCameraClosed()");
        operation.closeListener.onRelease();
    }

    /**
     * Success calls onSelected and failure calls onDeselected, each with the same code passed to
     * removeOperation.
     */
    private void notifySwitchResult(boolean success, Operation operation, int code) {
        if (success) {
            Logger2.info(logTag, "dealWithCallback mExternSwitchListener.onCameraSwitched()");
            operation.switchListener.onSelected(code);
        } else {
            Logger2.info(logTag, "dealWithCallback mExternSwitchListener.onCameraSwitchError()");
            operation.switchListener.onDeselected(code);
        }
    }

    private void notifySizeResult(boolean success, Operation operation, int code) {
        if (success) {
            Logger2.info(logTag, "dealWithCallback mExternalChangePreviewSizeListener.onPreviewSizeChanged()");
            operation.sizeListener.onBrightness(code);
        } else {
            Logger2.info(logTag, "dealWithCallback mExternalChangePreviewSizeListener.onPreviewSizeChangeError()");
            operation.sizeListener.onBrightness(code);
        }
    }

    private void notifyRestartResult(boolean success, Operation operation, int code) {
        if (success) {
            Logger2.info(logTag, "dealWithCallback mExternalRestartListener.onCameraRestarted()");
            operation.restartListener.onReady();
        } else {
            Logger2.info(logTag, "dealWithCallback mExternalRestartListener.onCameraRestartError()");
            operation.restartListener.onError(code);
        }
    }
}
