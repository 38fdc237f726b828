/*
 * Tears the camera down in a fixed order: close it, release the underlying implementation, then
 * clear the shared ByteBufferPool. While previewing, the close and the release are each wrapped in
 * their own Operation and handed to dispatchCallback, close first. When not previewing, the close
 * runs inline and the release is tried on the camera thread. If the camera params report an
 * operation pending, the close is skipped but its request is still marked finished. finalDispose
 * ends by resetting deviceMonitor, which drops every registered listener.
 */
package com.valdanor.pdd_av_foundation.androidcamera.control;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.camera1.OperationQueue.Operation;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;

/**
 * 相机释放操作，先关闭相机再释放底层资源
 */
public class CameraDisposeOperation extends CameraCloseOperation {
    public CameraDisposeOperation(SharedState state) {
        super(state);
    }

    public void dispose() {
        // The Throwable is never thrown. It only captures the caller's stack for the debug log.
        Throwable mainThreadStack = new Throwable();
        Logger2.debug(state.logTag, "dispose stack trace is ", mainThreadStack);
        // 先关闭
        closeAfterAllOperations();
        // 然后释放
        disposeAfterCloseDone();
        // 清空内存池
        ByteBufferPool.getInstance().clear();
    }

    private void closeAfterAllOperations() {
        Logger2.info(state.logTag, "closeAfterAllOperationDone ");
        // 预览中时通过操作队列执行关闭
        if (state.cameraImpl.isPreviewing()) {
            String generateKey = state.cameraImpl.getCameraParams().beginRequest("close");
            Runnable runnable = () -> closeAfterAllDeferred(generateKey);
            Operation operation = new Operation(runnable, generateKey, "close");
            // 入队关闭相机操作
            state.cameraImpl.dispatchCallback(operation);
        } else {
            // 生成操作ID
            String generateKey = state.cameraImpl.getCameraParams().beginRequest("close");
            // With an operation pending, no close is attempted, yet the request key is still
            // completed through onFinalDispose with success true.
            if (!state.cameraImpl.getCameraParams().isOperationPending()) {
                closeInternal(generateKey);
            } else {
                state.cameraImpl.onFinalDispose(generateKey, true, 0, false);
            }
        }
    }

    private void closeAfterAllDeferred(String generateKey) {
        // The pending check is made again when the deferred operation runs, so it reads the state
        // at that moment rather than at dispatch.
        if (!state.cameraImpl.getCameraParams().isOperationPending()) {
            // 执行实际的关闭操作
            closeInternal(generateKey);
        } else {
            state.cameraImpl.onFinalDispose(generateKey, true, 0, false);
        }
    }

    private void disposeAfterCloseDone() {
        Logger2.info(state.logTag, "disposeAfterCloseDone ");
        // 生成操作ID
        String generateKey = state.cameraImpl.getCameraParams().beginRequest("finalDispose");
        // 最终清理：执行底层资源释放
        Runnable runnable = () -> finalDispose(generateKey);
        // 预览中时通过操作队列执行释放
        if (state.cameraImpl.isPreviewing()) {
            Operation operation = new Operation(runnable, generateKey, "finalDispose");
            state.cameraImpl.dispatchCallback(operation);
        } else {
            // 尝试在相机线程执行，失败则立即执行
            if (!state.cameraImpl.runOnCameraThread(runnable)) {
                runnable.run();
            }
        }
    }

    /**
     * 执行相机资源的底层释放，清理所有状态和引用
     */
    private void finalDispose(String generateKey) {
        // The implementation is released before onFinalDispose reports the request done and before
        // the listeners are cleared.
        state.currentImpl.dispose();
        state.cameraImpl.onFinalDispose(generateKey, true, 0, false);
        // 重置事件分发器，清除监听器和标志位
        state.deviceMonitor.reset();
    }
}
