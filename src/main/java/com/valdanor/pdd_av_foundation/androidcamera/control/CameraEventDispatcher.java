/*
 * Holds the external listeners for camera events and delivers frames, state changes, settings
 * updates, operation results and image-quality warnings to them. The open, close, after-close,
 * switch, preview-size and restart listeners are one-shot: dispatchOperationFinish reads each one
 * and nulls it. The other listeners stay set until they are replaced or reset. Frame delivery
 * happens under a fair ReentrantLock, so setFrameListener cannot swap the listener in the middle
 * of a call. Results are posted to the cameraContext handler unless the caller asks for inline
 * execution. Quality detection runs on the context's detect thread and stops after the first
 * abnormal result until reset.
 */
package com.valdanor.pdd_av_foundation.androidcamera.control;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.LevelListener;
import com.valdanor.pdd_av_foundation.androidcamera.CameraEngine;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameBase;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ImageQualityDetectManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 相机事件分发器
 * 负责管理监听器并分发各类相机事件
 * 包括帧回调、状态变化、操作完成通知、异常图片检测等
 */
public class CameraEventDispatcher {
    /**
     * One-shot result listeners. dispatchOperationFinish copies each into a local and nulls the
     * field, so one registration gets at most one callback.
     */
    private com.valdanor.pdd_av_foundation.androidcamera.listener.ProgressListener openListener;
    private com.valdanor.pdd_av_foundation.androidcamera.listener.ReleaseCallback closeListener;
    private com.valdanor.pdd_av_foundation.androidcamera.listener.ReleaseCallback afterCloseListener;
    private com.valdanor.pdd_av_foundation.androidcamera.listener.SelectionListener switchListener;
    private com.valdanor.pdd_av_foundation.androidcamera.listener.BrightnessListener previewSizeListener;
    private com.valdanor.pdd_av_foundation.androidcamera.listener.ReadyListener restartListener;

    /**
     * Persistent listeners, kept across events. Of these, only frameListener is written and read
     * under listenerLock.
     */
    private FrameListener frameListener;
    private com.valdanor.pdd_av_foundation.androidcamera.listener.IndexListener deviceStatusListener;
    private com.valdanor.pdd_av_foundation.androidcamera.listener.SizeListener settingsUpdatedListener;
    private com.valdanor.pdd_av_foundation.androidcamera.listener.CameraEventListener stateChangeListener;
    private com.valdanor.pdd_av_foundation.androidcamera.listener.PreviewStopListener previewListener;
    private LevelListener pictureDetectListener;

    /**
     * A fair lock grants waiting threads access in arrival order, so setFrameListener is not
     * starved by a steady stream of onFrame calls.
     */
    private ReentrantLock listenerLock = new ReentrantLock(true);
    /**
     * Latches to true after the first abnormal quality result, which stops frames being sent for
     * detection until reset lowers it.
     */
    private AtomicBoolean abnormalPicDetected = new AtomicBoolean(false);

    private String tag;
    private com.valdanor.pdd_av_foundation.androidcamera.camera1.CameraContext cameraContext;
    private CameraState operationDispatcher;

    public CameraEventDispatcher(String tag, com.valdanor.pdd_av_foundation.androidcamera.camera1.CameraContext cameraContext, CameraState operationDispatcher) {
        this.tag = tag;
        this.cameraContext = cameraContext;
        this.operationDispatcher = operationDispatcher;
    }

    public void setOpenListener(com.valdanor.pdd_av_foundation.androidcamera.listener.ProgressListener openCallback) {
        this.openListener = openCallback;
    }

    public void setCloseListener(com.valdanor.pdd_av_foundation.androidcamera.listener.ReleaseCallback closeCallback) {
        this.closeListener = closeCallback;
    }

    public void setAfterCloseListener(com.valdanor.pdd_av_foundation.androidcamera.listener.ReleaseCallback afterCloseCallback) {
        this.afterCloseListener = afterCloseCallback;
    }

    public void setFrameListener(FrameListener frameListener) {
        Logger2.info(tag, "setMediaFrameListener:" + frameListener);
        // Taking the lock makes this setter wait until any onFrame call that is inside the current
        // listener has returned.
        listenerLock.lock();
        this.frameListener = frameListener;
        listenerLock.unlock();
    }

    /**
     * 相机配置更新监听器
     */
    public void setSettingsUpdatedListener(com.valdanor.pdd_av_foundation.androidcamera.listener.SizeListener settingsUpdatedListener) {
        Logger2.info(tag, "setCameraSettingsUpdatedListener:" + settingsUpdatedListener);
        this.settingsUpdatedListener = settingsUpdatedListener;
    }

    /**
     * 相机状态更新监听器
     */
    public void setStateChangeListener(com.valdanor.pdd_av_foundation.androidcamera.listener.CameraEventListener stateChangeListener) {
        Logger2.info(tag, "setCameraStateChangeListener:" + stateChangeListener);
        this.stateChangeListener = stateChangeListener;
    }

    /**
     * 预览状态监听器
     */
    public void setPreviewListener(com.valdanor.pdd_av_foundation.androidcamera.listener.PreviewStopListener previewListener) {
        Logger2.info(tag, "setCameraPreviewListener:" + previewListener);
        this.previewListener = previewListener;
    }

    /**
     * 分发操作完成回调给外部；runInline 为 true 时在当前线程执行，否则投递到 handler
     */
    public void dispatchOperationFinish(int opType, boolean success, int errorCode, boolean runInline) {
        // action and handlerTag stay null when the chosen listener is absent or opType has no
        // case, and then nothing runs or is posted. Example: opType 4 with success false and
        // errorCode 1 nulls switchListener. If a listener was set, onDeselected(1) is then posted
        // to the handler, or run here when runInline is true.
        Runnable action = null;
        String handlerTag = null;
        switch (opType) {
            case 1: {
                com.valdanor.pdd_av_foundation.androidcamera.listener.ProgressListener openCallback = openListener;
                openListener = null;
                if (openCallback != null) {
                    final boolean result = success;
                    final int errCode = errorCode;
                    handlerTag = tag + "onOpenFinish";
                    // errorCode reaches the open callback only on failure, through
                    // onCameraOpenError.
                    action = () -> notifyOpened(result, openCallback, errCode);
                }
                break;
            }

            case 2: {
                com.valdanor.pdd_av_foundation.androidcamera.listener.ReleaseCallback closeCallback = closeListener;
                closeListener = null;
                if (closeCallback != null) {
                    final com.valdanor.pdd_av_foundation.androidcamera.listener.ReleaseCallback callback = closeCallback;
                    handlerTag = tag + "onCloseFinish";
                    action = () -> notifyClosed(callback);
                }
                break;
            }

            // The after-close listener is called directly on this thread, whatever runInline says.
            case 3: {
                com.valdanor.pdd_av_foundation.androidcamera.listener.ReleaseCallback afterCloseCallback = afterCloseListener;
                afterCloseListener = null;
                if (afterCloseCallback != null) {
                    afterCloseCallback.onRelease();
                }
                break;
            }

            case 4: {
                com.valdanor.pdd_av_foundation.androidcamera.listener.SelectionListener switchCallback = switchListener;
                switchListener = null;
                if (switchCallback != null) {
                    final boolean result = success;
                    // For a switch, the errorCode argument is passed on unchanged as the target
                    // given to onSelected or onDeselected.
                    final int target = errorCode;
                    handlerTag = tag + "onSwitchFinish";
                    action = () -> notifySwitched(result, switchCallback, target);
                }
                break;
            }

            case 5: {
                com.valdanor.pdd_av_foundation.androidcamera.listener.BrightnessListener sizeCallback = previewSizeListener;
                previewSizeListener = null;
                if (sizeCallback != null) {
                    final boolean result = success;
                    final int flag = errorCode;
                    handlerTag = tag + "onChangeSizeFinish";
                    action = () -> notifyPreviewSizeChanged(result, sizeCallback, flag);
                }
                break;
            }

            case 6: {
                com.valdanor.pdd_av_foundation.androidcamera.listener.ReadyListener restartCallback = restartListener;
                restartListener = null;
                if (restartCallback != null) {
                    final boolean result = success;
                    final int ext = errorCode;
                    handlerTag = tag + "onRestartFinish";
                    action = () -> notifyRestarted(result, restartCallback, ext);
                }
                break;
            }

            // The preview-stop listener is not cleared, so it fires on every such dispatch until
            // replaced or reset.
            case 11: {
                com.valdanor.pdd_av_foundation.androidcamera.listener.PreviewStopListener previewCallback = previewListener;
                if (previewCallback != null) {
                    handlerTag = tag + "onStopPreview";
                    action = () -> notifyStopPreview(previewCallback);
                }
                break;
            }

            // Device status goes straight to onIndex with errorCode as its argument, ignoring both
            // success and runInline.
            case 8:
                com.valdanor.pdd_av_foundation.androidcamera.listener.IndexListener statusListener = deviceStatusListener;
                if (statusListener != null) {
                    statusListener.onIndex(errorCode);
                }
                break;
        }
        if (action != null) {
            if (runInline) {
                action.run();
            } else {
                // The posted task is tagged with the dispatcher tag followed by the event name,
                // for example tag + "onCloseFinish".
                cameraContext.getAvHandler().postTask(handlerTag, action);
            }
        }
    }

    /**
     * 通知外部打开结果
     */
    private void notifyOpened(boolean result, com.valdanor.pdd_av_foundation.androidcamera.listener.ProgressListener localCallback, int code) {
        // On failure the code is passed through onCameraOpenError; on success it is dropped.
        if (result) {
            Logger2.info(tag, "mExternOpenListener.onCameraOpened()");
            localCallback.onCameraOpened();
        } else {
            Logger2.info(tag, "mExternOpenListener.onCameraOpenError()");
            localCallback.onCameraOpenError(code);
        }
    }

    private void notifyClosed(com.valdanor.pdd_av_foundation.androidcamera.listener.ReleaseCallback localCallback) {
        Logger2.info(tag, "mExternCloseListener.onCameraClosed()");
        localCallback.onRelease();
    }

    private void notifySwitched(boolean success, com.valdanor.pdd_av_foundation.androidcamera.listener.SelectionListener localCallback, int target) {
        if (success) {
            Logger2.info(tag, "mExternSwitchListener.onCameraSwitched()");
            localCallback.onSelected(target);
        } else {
            Logger2.info(tag, "mExternSwitchListener.onCameraSwitchError()");
            localCallback.onDeselected(target);
        }
    }

    private void notifyPreviewSizeChanged(boolean success, com.valdanor.pdd_av_foundation.androidcamera.listener.BrightnessListener localCallback, int state) {
        if (success) {
            Logger2.info(tag, "mExternalChangePreviewSizeListener.onPreviewSizeChanged()");
            localCallback.onBrightness(state);
        } else {
            Logger2.info(tag, "mExternalChangePreviewSizeListener.onPreviewSizeChangeError()");
            localCallback.onBrightness(state);
        }
    }

    private void notifyRestarted(boolean success, com.valdanor.pdd_av_foundation.androidcamera.listener.ReadyListener localCallback, int state) {
        if (success) {
            Logger2.info(tag, "mExternalRestartListener.onCameraRestarted()");
            localCallback.onReady();
        } else {
            Logger2.info(tag, "mExternalRestartListener.onCameraRestartError()");
            localCallback.onError(state);
        }
    }

    private static void notifyStopPreview(com.valdanor.pdd_av_foundation.androidcamera.listener.PreviewStopListener localCallback) {
        localCallback.onStopPreview();
    }

    public void onFrame(FrameBase frame) {
        // recordFrame 返回 true 时直接释放该帧并跳过后续处理
        if (cameraContext.getCameraParams().isFpsDetectEnabled() || CameraEngine.enableFpsDetect) {
            com.valdanor.pdd_av_foundation.androidcamera.stats.AutoFpsStats fpsStats = cameraContext.getFrameBuffer();
            EffectFrame effectFrame = (EffectFrame) frame;
            if (fpsStats.recordFrame(effectFrame.getTimestamp() / 1000000L)) {
                ByteBufferPool.getInstance().release(effectFrame.getFrameId());
                return;
            }
        }
        // 记录帧时间戳
        cameraContext.getCameraParams().setFirstCaptureTime(((EffectFrame) frame).getTimestamp() / 1000000L);
        cameraContext.getCameraParams().setFrameIndex(cameraContext.getCameraParams().getFrameIndex() + 1);
        // 分发帧到外部回调
        if (frameListener != null) {
            listenerLock.lock();
            try {
                FrameListener listener = this.frameListener;
                if (listener != null) {
                    listener.onFrame(frame);
                }
            } finally {
                listenerLock.unlock();
            }
        }
        detectPicQuality(frame);
        cameraContext.getCameraParams().getPreviewChannel().startMeasure();
        cameraContext.getCameraParams().getPreviewChannel().stopMeasure();
    }

    public void onCameraStateEvent(int state, int type) {
        // The field is copied first, so the null check and the call use the same listener even if
        // another thread changes the field. States other than 2, 4, 5 and 6 are ignored, and only
        // state 2 passes type on.
        com.valdanor.pdd_av_foundation.androidcamera.listener.CameraEventListener listener = stateChangeListener;
        if (listener != null) {
            switch (state) {
                case 2:
                    listener.onStateChanged(type);
                    break;
                case 4:
                    listener.onCloseStop();
                    break;
                case 5:
                    listener.onStop();
                    break;
                case 6:
                    listener.onCancel();
                    break;
                default:
                    break;
            }
        }
    }

    public void onPreviewFpsUpdated(int fps) {
        // The same copy-then-check pattern keeps the call on the listener that was seen to be
        // non-null.
        com.valdanor.pdd_av_foundation.androidcamera.listener.SizeListener listener = settingsUpdatedListener;
        if (listener != null) {
            Logger2.info(tag, "onPreviewFpsUpdated: " + fps);
            listener.onPreviewFpsUpdated(fps);
        }
    }

    public void onPreviewSizeUpdated(int width, int height, int orientation) {
        Logger2.info(tag, "onPreviewSizeUpdated width:%d height:%d orientation:%d", width, height, orientation);
        com.valdanor.pdd_av_foundation.androidcamera.listener.SizeListener listener = settingsUpdatedListener;
        if (listener != null) {
            listener.onSizeChanged(width, height, orientation);
        }
    }

    /**
     * 异步检测帧的图片质量
     */
    private void detectPicQuality(FrameBase frame) {
        // Detection is queued only while a quality listener is set, no abnormal result has latched
        // and the camera reports opened. The frame object itself is read later on the detect
        // thread.
        if (pictureDetectListener != null && !abnormalPicDetected.get() && cameraContext.isCameraOpened()) {
            // 在检测线程中执行异步检测
            cameraContext.runOnDetectThread(new Runnable() {
                @Override
                public void run() {
                    EffectFrame pddFrame = (EffectFrame) frame;
                    // The one-element array lets detectImageQuality return a score alongside its
                    // result code.
                    int[] scoreRef = new int[]{0};
                    // 调用图像质量检测分析帧数据
                    int res = ImageQualityDetectManager.getInstance().detectImageQuality(pddFrame, scoreRef, cameraContext.hashCode());
                    // 处理检测结果
                    if (res == 5 || res == 4 || res == 3) {
                        cameraContext.getCameraParams().onImageQualityResult(res, scoreRef[0]);
                    }
                    Logger2.info(tag, "doPicQualityDetect result" + res);
                    int detectRes = cameraContext.getCameraParams().getImageQualityType();
                    if (detectRes > 0) {
                        abnormalPicDetected.set(true);
                    }
                    // 读取到局部变量
                    final LevelListener listener = pictureDetectListener;
                    // 只对结果 5 和 4 回调外部
                    if (listener != null && (detectRes == 5 || detectRes == 4)) {
                        cameraContext.getAvHandler().postTask(tag + "onDetectAbnormalPic", () -> reportAbnormalPic(detectRes, listener));
                    }
                }

                private void reportAbnormalPic(int detectRes, LevelListener listener) {
                    // 回调检测结果
                    Logger2.info(tag, "pictureDetectListener.onDetectAbnormal:" + detectRes);
                    listener.onLevel(detectRes);
                }
            });
        }
    }

    /**
     * Clears every listener and re-arms quality detection by lowering the latch. Tasks that
     * already captured a listener in a lambda will still call it.
     */
    public void reset() {
        openListener = null;
        closeListener = null;
        afterCloseListener = null;
        switchListener = null;
        previewSizeListener = null;
        restartListener = null;
        frameListener = null;
        deviceStatusListener = null;
        settingsUpdatedListener = null;
        stateChangeListener = null;
        previewListener = null;
        pictureDetectListener = null;
        abnormalPicDetected.set(false);
    }
}
