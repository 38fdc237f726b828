/*
 * Opens the camera on request and handles the open lifecycle callbacks, including retries after a
 * failed open or a camera error. open first checks that the device is allowed and the camera
 * thread is alive. While previewing, it then dispatches a deferred Operation that carries the
 * listener; otherwise it sets the listener on deviceMonitor and opens at once. onOpenFinished
 * either reports success and fires the open listener, or retries through reopen: first on the same
 * camera, then after switchToCamera1, then after switchToCamera2, counting attempts in
 * switchFlag.errorCount. onCameraError closes and reopens the current implementation only when its
 * hashCode matches the one that reported the error.
 */
package com.valdanor.pdd_av_foundation.androidcamera.control;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.camera1.OperationQueue.Operation;
import com.valdanor.pdd_av_foundation.devicemonitor.AppLifecycle;

/**
 * 相机打开操作类
 * 负责相机打开逻辑
 */
public class CameraOpenOperation extends com.valdanor.pdd_av_foundation.androidcamera.control.CameraSwitcher {
    public CameraOpenOperation(SharedState state) {
        super(state);
    }

    /**
     * 主动请求打开相机设备
     */
    public void open(com.valdanor.pdd_av_foundation.androidcamera.listener.ProgressListener openCallback) {
        // Each early failure hands its own fixed code straight to the callback, bypassing
        // deviceMonitor and the request key.
        if (!state.cameraImpl.getEventListener().isDeviceAllowed()) {
            Logger2.error(state.logTag, "openCamera fail in background");
            if (openCallback != null) {
                openCallback.onCameraOpenError(6);
            }
            return;
        } else if (!state.cameraImpl.isCameraThreadAlive()) {
            Logger2.error(state.logTag, "openCamera fail no thread");
            if (openCallback != null) {
                openCallback.onCameraOpenError(8);
            }
            return;
        } else {
            Logger2.info(state.logTag, "openCamera cameraOpenListener = " + openCallback);
            // Mirrors close: while previewing, the listener travels on the Operation; otherwise it
            // is set on deviceMonitor before opening.
            if (state.cameraImpl.isPreviewing()) {
                String generateKey = state.cameraImpl.getCameraParams().beginRequest("open");
                // 通过操作队列延迟执行
                Runnable runnable = () -> openDeferred(generateKey);
                Operation operation = new Operation(runnable, generateKey, "open");
                operation.openListener = openCallback;
                state.cameraImpl.dispatchCallback(operation);
            } else {
                String generateKey = state.cameraImpl.getCameraParams().beginRequest("open");
                state.deviceMonitor.setOpenListener(openCallback);
                openInternal(generateKey);
            }
        }
    }

    private void openDeferred(String generateKey) {
        openInternal(generateKey);
    }

    private void reopen(String generateKey) {
        // reopen passes the stored surface and no preview object, whereas openInternal passes a
        // null surface and the preview held in previewRef.
        if (!state.currentImpl.openCamera(state.cameraImpl.getSurface(), generateKey, null)) {
            Logger2.error(state.logTag, "openCamera fail no thread");
            // A false return is reported with code 8, the same code open gives for a dead thread.
            // When not previewing, the open listener fires inline.
            state.cameraImpl.onFinalDispose(generateKey, false, 8, true);
            if (!state.cameraImpl.isPreviewing()) {
                state.deviceMonitor.dispatchOperationFinish(1, false, 8, true);
            }
        }
    }

    /**
     * 打开相机的内部实现
     * @param generateKey 操作唯一标识符
     */
    private void openInternal(String generateKey) {
        // 重置运行状态标志
        state.switchFlag.running.set(false);
        // 记录操作来源为用户主动操作
        state.cameraImpl.getCameraParams().setCameraSource("outter");
        // Uses the same failure path as reopen if openCamera returns false.
        if (!state.currentImpl.openCamera(null, generateKey, state.previewRef.get())) {
            Logger2.error(state.logTag, "openCamera fail no thread");
            state.cameraImpl.onFinalDispose(generateKey, false, 8, true);
            if (!state.cameraImpl.isPreviewing()) {
                state.deviceMonitor.dispatchOperationFinish(1, false, 8, true);
            }
        }
    }

    /**
     * 通知开始打开相机
     */
    public void initImpl() {
        Logger2.info(state.logTag, "onStartOpen");
        // onStartOpen receives true only when errorCount is 0, that is, before any retry has
        // raised the count.
        state.cameraImpl.onStartOpen(state.switchFlag.errorCount.get() == 0);
    }

    /**
     * 打开时等待预加载，缓存相关参数
     */
    public void onOpenWaitPreload(Object surface, String generateKey) {
        // needOpen, pendingKey and pendingTarget are cached together. Both close paths clear
        // needOpen, which drops this pending open.
        Logger2.info(state.logTag, "onOpenWaitPreload surface:" + surface + " operationId:" + generateKey);
        // 设置待打开标志
        state.switchFlag.needOpen.set(true);
        // 缓存等待打开的相关参数
        state.switchFlag.pendingKey = generateKey;
        state.switchFlag.pendingTarget = surface;
    }

    /**
     * 处理相机打开完成回调，根据结果执行相应操作
     */
    public void onOpenFinished(int errorCode, int reportErrorCode, int reportErrorSubCode, String generateKey) {
        if (errorCode == 0) {
            // switchFlag.reset runs before errorCount is read. onOpenSuccess gets whatever count
            // reset leaves, and getAndSet then zeroes it.
            state.switchFlag.reset();
            Logger2.info(state.logTag, "onOpenFinish success");
            // 重置错误计数并通知成功
            state.cameraImpl.onOpenSuccess(state.switchFlag.errorCount.getAndSet(0), generateKey);
            state.cameraImpl.onFinalDispose(generateKey, true, 0, false);
            // 分发操作完成事件通知监听器
            if (!state.cameraImpl.isPreviewing()) {
                state.deviceMonitor.dispatchOperationFinish(1, true, 0, false);
            }
            // closing is lowered only after a successful open, which lets a later failure again
            // try a plain reopen.
            state.switchFlag.closing.set(false);
        } else {
            Logger2.info(state.logTag, "onOpenFinish error: " + errorCode + " reportErrorCode:" + reportErrorCode + " reportErrorSubCode:"
                    + reportErrorSubCode);
            // 通知打开失败
            state.cameraImpl.onOpenFailed(errorCode, reportErrorCode, reportErrorSubCode, -1, false);
            // Retry ladder. The first failure since the last success finds closing false, raises
            // it and reopens the same camera. Later failures try switchToCamera1, then
            // switchToCamera2, and each step needs canReopen. Example: the first failure reopens
            // and the count becomes 1. A second failure with switchToCamera1 true reopens and the
            // count becomes 2. If neither switch succeeds, the failure is final.
            if (state.cameraImpl.getCameraParams().canReopen() && !state.switchFlag.closing.getAndSet(true)) {
                // 增加错误计数
                state.switchFlag.errorCount.getAndIncrement();
                Logger2.info(state.logTag, "onOpenFinish error now reopen camera");
                // 重新打开相机
                reopen(generateKey);
            } else if (state.cameraImpl.getCameraParams().canReopen() && switchToCamera1()) {
                state.switchFlag.errorCount.getAndIncrement();
                reopen(generateKey);
            } else if (state.cameraImpl.getCameraParams().canReopen() && switchToCamera2()) {
                // 增加错误计数
                state.switchFlag.errorCount.getAndIncrement();
                reopen(generateKey);
            } else {
                Logger2.info(state.logTag, "can not switch camera");
                // 上报最终的打开失败结果
                state.cameraImpl.onOpenFailed(errorCode, reportErrorCode, reportErrorSubCode, state.switchFlag.errorCount.getAndSet(0), true);
                state.cameraImpl.onFinalDispose(generateKey, false, errorCode, false);
                // 分发操作完成事件通知监听器
                if (!state.cameraImpl.isPreviewing()) {
                    state.deviceMonitor.dispatchOperationFinish(1, false, errorCode, false);
                }
            }
        }
    }

    /**
     * 处理相机正在打开的回调
     */
    public void onOpening(String generateKey) {
        Logger2.info(state.logTag, "onOpening");
        state.cameraImpl.onFinalDispose(generateKey, false, 0, false);
    }

    /**
     * 处理相机错误的回调，按需关闭并重新打开相机
     */
    public void onCameraError(int type, int error, int subError, boolean closeCamera, boolean reopenCamera, int impHash) {
        Logger2.warn(state.logTag, "onCameraError cameraHash:" + impHash + " cameraType:" + type +
                " errorCode:" + error + " errorSubCode:" + subError + " needCloseCamera:" + closeCamera + " needReOpenCamera:" + reopenCamera);
        // Errors are acted on only when opt_camera2_error_retry reads 1 (the default passed) and
        // the camera API is 4 or 2. In every other case they are only logged.
        if (state.cameraImpl.getCameraParams().getConfigValue("opt_camera2_error_retry", 1) != 1) return;
        if (state.cameraImpl.getCameraParams().getCameraApi() != 4 &&
                state.cameraImpl.getCameraParams().getCameraApi() != 2) {
            return;
        }

        // Errors from any implementation other than the current one, compared by hashCode, are
        // ignored.
        if (state.currentImpl.hashCode() == impHash) {
            if (closeCamera) {
                Logger2.info(state.logTag, "onCameraError now close camera");
                state.cameraImpl.getCameraParams().setCameraSource("error");
                state.currentImpl.closeCameraWhenError();
            }
            // 需要重开且应用不在后台时重新打开相机
            if (reopenCamera && !AppLifecycle.isAppBackground() && state.cameraImpl.getCameraParams().canReopen()) {
                Logger2.info(state.logTag, "onCameraError now reopen camera");
                state.cameraImpl.getCameraParams().setCameraSource("retry");
                state.currentImpl.openCamera(state.cameraImpl.getSurface(), null, null);
            }
        }
    }
}
