/*
 * Closes the camera either on request (close) or automatically (autoClose), and handles the
 * callbacks that report closing progress and its result. Both entry points start a request key
 * with beginRequest. While cameraImpl reports previewing, they wrap the internal close in an
 * Operation and hand it to dispatchCallback. Otherwise they set the matching listener on
 * deviceMonitor and close at once. closeInternal and autoCloseInternal share one shape: clear the
 * pending-open flag, tag the camera source, ask currentImpl to close, and report failure straight
 * away if that call returns false. onCloseFinished reports the outcome, resets switchFlag and
 * fires the finish listeners through deviceMonitor.
 */
package com.valdanor.pdd_av_foundation.androidcamera.control;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.camera1.OperationQueue.Operation;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ReleaseCallback;

/**
 * 相机关闭操作，处理主动关闭、自动关闭及关闭过程回调
 */
public class CameraCloseOperation extends CameraOperation {
    public CameraCloseOperation(SharedState state) {
        this.state = state;
    }

    // 关闭用户主动触发
    public void close() {
        // With no live camera thread, nothing is closed and no listener is called. autoClose
        // differs here: it still calls its listener.
        if (!state.cameraImpl.isCameraThreadAlive()) {
            Logger2.error(state.logTag, "closeCamera fail no thread");
            return;
        } else if (state.cameraImpl.isPreviewing()) {
            // While previewing, the close does not run here. It is wrapped with its request key
            // and run later through dispatchCallback, and the close listener on deviceMonitor is
            // left as it is.
            String generateKey = state.cameraImpl.getCameraParams().beginRequest("close");
            Runnable runnable = () -> closeDeferred(generateKey);
            Operation operation = new Operation(runnable, generateKey, "close");
            state.cameraImpl.dispatchCallback(operation);
            return;
        } else {
            String generateKey = state.cameraImpl.getCameraParams().beginRequest("close");
            // Clearing the close listener means dispatchOperationFinish(2, ...) finds nothing to
            // call for this close, unless something sets the listener again first.
            state.deviceMonitor.setCloseListener(null);
            closeInternal(generateKey);
        }
    }

    private void closeDeferred(String generateKey) {
        closeInternal(generateKey);
    }

    // 自动处理关闭
    public void autoClose(ReleaseCallback cameraCloseListener) {
        // Unlike close, the listener is released at once when the thread is dead, so a waiting
        // caller still gets onRelease.
        if (!state.cameraImpl.isCameraThreadAlive()) {
            Logger2.error(state.logTag, "autoCloseCamera fail no thread");
            if (cameraCloseListener != null) {
                cameraCloseListener.onRelease();
            }
            return;
        }
        Logger2.info(state.logTag, "autoCloseCamera cameraCloseListener = " + cameraCloseListener);
        if (state.cameraImpl.isPreviewing()) {
            String generateKey = state.cameraImpl.getCameraParams().beginRequest("close");
            Runnable runnable = () -> autoCloseDeferred(generateKey);
            Operation operation = new Operation(runnable, generateKey, "close");
            // The listener rides on the Operation instead of on deviceMonitor, and this operation
            // is flagged immediate, unlike the one built by close.
            operation.closeListener = cameraCloseListener;
            operation.immediate = true;
            state.cameraImpl.dispatchCallback(operation);
            return;
        } else {
            String generateKey = state.cameraImpl.getCameraParams().beginRequest("close");
            // This is stored as the after-close listener. dispatchOperationFinish(3, ...) reads
            // and clears it, either from the failure branch below or from onCloseFinished.
            state.deviceMonitor.setAfterCloseListener(cameraCloseListener);
            autoCloseInternal(generateKey);
        }
    }

    private void autoCloseDeferred(String generateKey) {
        autoCloseInternal(generateKey);
    }

    /**
     * The source is set to auto unconditionally here, whereas closeInternal keeps an existing
     * monitor source.
     */
    private void autoCloseInternal(String generateKey) {
        // 清除待打开标志
        state.switchFlag.needOpen.set(false);
        state.cameraImpl.getCameraParams().setCameraSource("auto");

        // A false return from closeCamera is treated as no thread. The request is reported
        // finished with failure at once, and when not previewing, the after-close listener (opType
        // 3) runs inline.
        if (!state.currentImpl.closeCamera(generateKey)) {
            Logger2.error(state.logTag, "autoCloseCamera fail no thread");
            state.cameraImpl.onFinalDispose(generateKey, false, 0, true);
            if (!state.cameraImpl.isPreviewing()) {
                state.deviceMonitor.dispatchOperationFinish(3, false, 0, true);
            }
        }
        // 维护运行状态标志
        state.switchFlag.opening.set(false);
        state.switchFlag.errorCount.set(0);
    }

    /**
     * 通知开始关闭相机
     */
    public void notifyStartClose() {
        Logger2.info(state.logTag, "onStartClose");
        state.cameraImpl.onStartClose();
    }

    /**
     * 通知相机正在关闭中
     */
    public void notifyClosing(String generateKey) {
        Logger2.info(state.logTag, "onClosing");
        state.cameraImpl.onFinalDispose(generateKey, false, 0, false);
    }

    public void closeInternal(String generateKey) {
        // 清除待打开标志
        state.switchFlag.needOpen.set(false);

        // 记录操作来源
        if (!"monitor".equals(state.cameraImpl.getCameraParams().getCameraSource())) {
            state.cameraImpl.getCameraParams().setCameraSource("outter");
        }
        // Same failure path as autoCloseInternal, but it fires opType 2, the close listener,
        // instead of the after-close listener.
        if (!state.currentImpl.closeCamera(generateKey)) {
            Logger2.error(state.logTag, "closeCamera fail no thread");
            state.cameraImpl.onFinalDispose(generateKey, false, 0, true);
            if (!state.cameraImpl.isPreviewing()) {
                state.deviceMonitor.dispatchOperationFinish(2, false, 0, true);
            }
        }
        // 维护运行状态标志
        state.switchFlag.opening.set(false);
        state.switchFlag.errorCount.set(0);
    }

    /**
     * 处理相机关闭完成回调，根据结果执行清理操作
     */
    public void onCloseFinished(int errorCode, int reportErrorSubCode, long startTime, long cost, long finishTime, String generateKey) {
        // Only errorCode 0 counts as success; any other value takes the failure branch.
        if (errorCode == 0) {
            Logger2.info(state.logTag, "onCloseFinish success");
            // 上报关闭成功
            state.cameraImpl.onCloseSuccess((int) startTime, (int) cost, (int) finishTime, generateKey);
            state.cameraImpl.onFinalDispose(generateKey, true, 0, false);
            // 通知关闭完成事件
            state.deviceMonitor.onCameraStateEvent(4, 0);
        } else {
            Logger2.info(state.logTag, "onCloseFinish fail errorCode:" + errorCode + " errorSubCode:" + reportErrorSubCode);
            state.cameraImpl.onCloseFailed(errorCode, reportErrorSubCode);
            state.cameraImpl.onFinalDispose(generateKey, false, 0, false);
        }
        // 重置切换状态
        state.switchFlag.reset();
        // When not previewing, the after-close listener runs inline first, then the close listener
        // is posted to the handler. The preview-stop dispatch (opType 11) happens in either case.
        if (!state.cameraImpl.isPreviewing()) {
            // 分发关闭后回调
            state.deviceMonitor.dispatchOperationFinish(3, true, 0, true);
            // 分发关闭操作完成事件
            state.deviceMonitor.dispatchOperationFinish(2, true, 0, false);
        }
        // 通知预览已停止
        state.deviceMonitor.dispatchOperationFinish(11, true, 0, false);
    }
}
