/*
 * Drives the legacy android.hardware.Camera API for BaseCamera. openCameraImpl picks the device
 * whose facing matches the request, opens it, binds it to a SurfaceHolder, a SurfaceTexture or the
 * camera thread's texture, then applies sizes, fps range and focus mode and starts preview with
 * three queued NV21 buffers. Each preview frame returns through onPreviewFrame, which copies the
 * bytes into an EffectFrame, hands it to callback and queues the buffer again. The camera and
 * parameters fields plus cameraController's params hold the shared state, and the frame timing
 * fields feed getFrameInterval.
 */
package com.valdanor.pdd_av_foundation.androidcamera.camera1;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.image.Size;
import com.valdanor.pdd_av_foundation.androidcamera.listener.EnabledCallback;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ProgressListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ValueListener;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.util.AbTestFlags;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraUtils;
import com.valdanor.pdd_av_foundation.androidcamera.util.CoordinateMapper;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Camera1Impl extends BaseCamera {
    /**
     * Replaced by chooseCamera with the matched camera's info; calculateDisplayOrientation reads
     * its facing and sensor orientation.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    /**
     * The open device, or null. Set in openCameraDevice and cleared by releaseCamera and by any
     * failing open stage, so a failed open holds no device.
     */
    private Camera camera;
    /**
     * Snapshot taken in adjustCameraParameters; updateFocusMode edits it, and nothing reaches the
     * device until that method's single setParameters call. Other methods fetch fresh Parameters
     * instead.
     */
    private Parameters parameters;

    /**
     * elapsedRealtime in ms of the latest frame; 0 until the first frame after
     * setPreviewCallbackBuffer.
     */
    private long lastFrameTime;
    /**
     * Largest gap in ms seen between two consecutive frames in the current preview session.
     */
    private long maxFrameInterval;

    private boolean enableNewFocusMode = AbTestFlags.isFlowControlEnabled("ab_camera_1_new_focus_mode_6310");
    /**
     * Read once at construction; when set, openCameraDevice folds the display rotation into the
     * SurfaceHolder display orientation.
     */
    private boolean enableDetectRotation = AbTestFlags.isFlowControlEnabled("ab_camera1_enable_detect_rotation_6380");

    public Camera1Impl(String tag, CameraContext context, CameraContextListener callback) {
        super(tag, context, callback);
        // The hashCode suffix keeps log lines from separate instances apart.
        logTag = tag + "#Camera1Impl#" + hashCode();
        Logger2.info(logTag, "new Camera1Impl");
    }

    /**
     * Opening runs in a fixed order: choose the id, open the device, set parameters, start
     * preview. The open stage records how far it got (0, 1, 2 inside openCameraDevice, 3, then 4).
     * Each failure stops there and reports its own error code, and onCameraOpened fires only after
     * every step succeeds. Any held camera is released first, so only one device is kept.
     */
    @Override
    public void openCameraImpl(int expectId, boolean isSoftwareResonse, ProgressListener listener) {

        Logger2.info(logTag, "openCameraInternal targetCameraId: " + expectId);
        if (camera != null) {
            releaseCamera();
        }
        cameraController.getCameraParams().setState(0);
        if (!chooseCamera(expectId)) {
            Logger2.error(logTag, "openCameraInternal error CHOOSE_CAMERA_ID_FAILED");
            if (listener != null) {
                // Error codes by stage: 4 choose id, 1 open device, 2 set parameters, 3 start
                // preview.
                listener.onCameraOpenError(4);
            }
            return;
        }

        cameraController.getCameraParams().setState(1);

        if (!openCameraDevice()) {
            Logger2.error(logTag, "openCameraInternal error OPEN_CAMERA_ID_ERROR");
            if (listener != null) {
                listener.onCameraOpenError(1);
            }
            return;
        }

        // State stays 3 through startPreview and becomes 4 only on success, so a preview failure
        // leaves the state at 3.
        cameraController.getCameraParams().setState(3);
        if (!adjustCameraParameters()) {
            Logger2.error(logTag, "adjustCameraParameters error SET_PARAMS_ERROR");
            if (listener != null) {
                listener.onCameraOpenError(2);
            }
            return;
        }

        if (!startPreview()) {
            Logger2.error(logTag, "startPreview error START_PREVIEW_ERROR");
            if (listener != null) {
                listener.onCameraOpenError(3);
            }
            return;
        }

        cameraController.getCameraParams().setState(4);
        Logger2.info(logTag, "openCameraInternal finish");
        if (listener != null) {
            listener.onCameraOpened();
        }
    }

    @Override
    public void changeSizeImpl(boolean changeToFullSize, EnabledCallback enabledCallback) {
        // Size switching is not done on this path; the callback is told at once that it is
        // disabled.
        enabledCallback.onEnabledChanged(false);
    }

    @Override
    public void preloadCameraImpl(int id, String changeTo, ValueListener callback) {

    }

    /**
     * Matches the request against CameraInfo.facing, so targetCameraId is a facing value, not an
     * index. The first camera with that facing wins: with cameras [back, front] and target 1,
     * index 1 is chosen. Index and id are reset to -1 first so a miss or a RuntimeException from
     * getCameraInfo leaves no stale selection, and the method returns false.
     */
    private boolean chooseCamera(int targetCameraId) {
        Logger2.info(logTag, "start chooseCamera targetCameraId:" + targetCameraId);
        try {
            cameraController.getCameraParams().setCameraIndex(-1);
            cameraController.setCameraId(-1);
            // A fresh CameraInfo per search, so cameraInfo changes only on a match.
            Camera.CameraInfo tempInfo = new Camera.CameraInfo();
            int count = Camera.getNumberOfCameras();
            for (int i = 0; i < count; ++i) {
                Camera.getCameraInfo(i, tempInfo);
                if (tempInfo.facing == targetCameraId) {
                    cameraController.getCameraParams().setCameraIndex(i);
                    cameraController.setCameraId(targetCameraId);
                    cameraController.getCameraParams().setCameraOrientation(tempInfo.orientation);
                    cameraInfo = tempInfo;
                    Logger2.info(logTag, "chooseCamera success:" + targetCameraId);
                    return true;
                }
            }
        } catch (RuntimeException e) {
            Logger2.error(logTag, "chooseCamera failed: " + Log.getStackTraceString(e));
        }
        Logger2.error(logTag, "chooseCamera failed");

        return false;

    }

    /**
     * Detaches the preview callback before release so no frame is delivered into a released
     * device; a failure there is logged and release goes on. The shared ByteBufferPool is cleared
     * here, and camera is nulled so a reopen starts clean and late callbacks fail the identity
     * check in onPreviewFrame.
     */
    private void releaseCamera() {
        Logger2.info(logTag, "releaseCamera start");
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
            } catch (Exception e) {
                Logger2.info(logTag, "releaseCamera setPreviewCallback fail: " + Log.getStackTraceString(e));
            }
            long start = SystemClock.elapsedRealtime();
            ByteBufferPool.getInstance().clear();
            camera.release();
            Logger2.info(logTag, "costcost2:" + (SystemClock.elapsedRealtime() - start));
            camera = null;
        }
        Logger2.info(logTag, "releaseCamera end");
    }

    /**
     * 打开真正的 Camera 设备
     */
    private boolean openCameraDevice() {
        Logger2.info(logTag, "openCameraDevice");
        // Fails early when the device reports no cameras at all.
        if (Camera.getNumberOfCameras() == 0) {
            Logger2.error(logTag, "No camera on this device.");
            return false;
        }
        try {
            Logger2.info(logTag, "openCameraDevice start open");
            // State 2 marks the Camera.open attempt, using the index stored by chooseCamera.
            cameraController.getCameraParams().setState(2);
            Camera tmpCamera = Camera.open(cameraController.getCameraParams().getCameraIndex());
            // A null result counts as an open failure.
            if (tmpCamera == null) {
                Logger2.error(logTag, "new camera fail");
                return false;
            }
            Logger2.info(logTag, "openCameraDevice finish open");
            // Stored before binding the surface so the catch below can release it if
            // setPreviewDisplay or setPreviewTexture throws.
            camera = tmpCamera;
            if (cameraController.getSurface() instanceof SurfaceHolder) {

                // Stays 0 unless the flag is on. Surface rotation constants become degrees; an
                // unknown value passes through as is.
                int captureangle = 0;
                if (enableDetectRotation) {
                    long start = SystemClock.elapsedRealtime();
                    int rotation = ((WindowManager) SensitiveApiGuard.getSystemService(cameraController.getContext(),
                            Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

                    switch (rotation) {
                        case Surface.ROTATION_0:
                            captureangle = 0;
                            break;
                        case Surface.ROTATION_90:
                            captureangle = 90;
                            break;
                        case Surface.ROTATION_180:
                            captureangle = 180;
                            break;
                        case Surface.ROTATION_270:
                            captureangle = 270;
                            break;
                        default:
                            captureangle = rotation;
                            break;
                    }
                    Logger2.info(logTag, "SurfaceHolder capture angle:" + captureangle + "  cost:" + (SystemClock.elapsedRealtime() - start));

                }
                // Example: back camera with sensor orientation 90 and display rotation 90 gives
                // (90 - 90 + 360) % 360 = 0.
                tmpCamera.setDisplayOrientation(calculateDisplayOrientation(cameraInfo, captureangle));
                tmpCamera.setPreviewDisplay((SurfaceHolder) cameraController.getSurface());
            } else if (cameraController.getSurface() instanceof SurfaceTexture) {
                Logger2.info(logTag, "SurfaceTexture capture");
                // The SurfaceTexture path always uses a display rotation of 0.
                tmpCamera.setDisplayOrientation(calculateDisplayOrientation(cameraInfo, 0));
                tmpCamera.setPreviewTexture((SurfaceTexture) cameraController.getSurface());
            } else {
                Logger2.info(logTag, "no need to set surface");
                // With no caller surface, preview still needs a target, so the camera thread's own
                // SurfaceTexture is used.
                tmpCamera.setPreviewTexture(cameraController.getCameraThread().getSurfaceTexture());
            }
        } catch (Throwable throwable) {
            // Throwable also covers the IOException that the preview binding calls can throw; the
            // device is released so openCameraImpl reports code 1 with nothing held.
            Logger2.error(logTag, "openCameraDevice: " + Log.getStackTraceString(throwable));
            if (camera != null) {
                camera.release();
            }
            camera = null;
            return false;
        }
        return true;
    }

    /**
     * Prefers continuous video, then fixed, then infinity, else the first supported mode. It only
     * writes the parameters field, so the mode takes effect when adjustCameraParameters calls
     * setParameters.
     */
    private void updateFocusMode() {

        List<String> supportedModes = parameters.getSupportedFocusModes();
        String bestMode;

        if (supportedModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            bestMode = Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else if (supportedModes.contains(Parameters.FOCUS_MODE_FIXED)) {
            bestMode = Parameters.FOCUS_MODE_FIXED;
        } else if (supportedModes.contains(Parameters.FOCUS_MODE_INFINITY)) {
            bestMode = Parameters.FOCUS_MODE_INFINITY;
        } else {
            bestMode = supportedModes.get(0);
        }
        parameters.setFocusMode(bestMode);

        Logger2.info(logTag, "setAutoFocusInternal mode is " + bestMode);
    }

    /**
     * Reads supported sizes, picks preview and picture sizes, sets the texture size, resolves the
     * fps target and range, sets the focus mode and optional recording hint, then writes
     * everything in one setParameters call. On any exception the device is released and false is
     * returned, which openCameraImpl reports as code 2. Only after success are the callback
     * buffers queued.
     */
    private boolean adjustCameraParameters() {

        if (camera == null) {
            Logger2.error(logTag, "adjustCameraParameters fail");
            return false;
        }
        try {
            parameters = camera.getParameters();
            if (parameters == null) {
                Logger2.error(logTag, "cameraParameters null");
                return false;
            }
            List<Resolution> videoSizes = Resolution.fromCameraSizes(parameters.getSupportedPreviewSizes());
            List<Resolution> recordSizes = Resolution.fromCameraSizes(parameters.getSupportedPictureSizes());
            if (videoSizes != null && !videoSizes.isEmpty() && recordSizes != null && !recordSizes.isEmpty()) {
                // Camera ids 0 and 1 store their size lists in separate CameraUtils slots; any
                // other id stores nothing.
                if (cameraController.getCameraParams().getCameraId() == 0) {
                    CameraUtils.setVideoSizes(videoSizes); // 预览尺寸
                    CameraUtils.setRecordSizes(recordSizes); // 拍照尺寸
                } else if (cameraController.getCameraParams().getCameraId() == 1) {
                    CameraUtils.setPreviewSizes(videoSizes); // 预览尺寸
                    CameraUtils.setFullScreenSizes(recordSizes); // 拍照尺寸
                }
            }

            Resolution bestVideoSize;
            if (cameraController.getCameraParams().getTargetPreviewSize() != null) {
                Resolution desiredVideoSize = cameraController.getCameraParams().getTargetPreviewSize();
                // A requested preview size is used only on an exact match in the supported list.
                // Otherwise a size change event carrying the requested width and height is
                // reported and chooseBestSize picks from the list, with the configured preview
                // size as both arguments.
                if (videoSizes.contains(desiredVideoSize)) {
                    cameraController.getCameraParams().setPreviewSize(desiredVideoSize);
                } else {
                    CameraReporter.reportChangeSizeEvents(new CameraReporter.SizeChangeInfo(desiredVideoSize.getWidth(), desiredVideoSize.getHeight(),
                            1, cameraController.getCameraParams().getCameraId(), 0));
                    cameraController.getCameraParams().setPreviewSize(CameraUtils.chooseBestSize(videoSizes, cameraController.getConfigProvider().getPreviewSize(), cameraController.getConfigProvider().getPreviewSize()));
                }
            } else {
                bestVideoSize = CameraUtils.chooseBestSize(videoSizes, cameraController.getConfigProvider().getPreviewSize(), cameraController.getConfigProvider().getPreviewSize());
                cameraController.getCameraParams().setPreviewSize(bestVideoSize);
            }


            // The picture size is always chosen by chooseBestSize against the configured record
            // size; there is no requested-size path for it.
            Resolution bestPictureSize = CameraUtils.chooseBestSize(recordSizes, cameraController.getConfigProvider().getRecordSize(), cameraController.getConfigProvider().getRecordSize());
            cameraController.getCameraParams().setPictureSize(bestPictureSize);
            // Staged only; applied by setParameters further down.
            parameters.setPreviewSize(cameraController.getCameraParams().getPreviewSize().getWidth(), cameraController.getCameraParams().getPreviewSize().getHeight());
            parameters.setPictureSize(cameraController.getCameraParams().getPictureSize().getWidth(), cameraController.getCameraParams().getPictureSize().getHeight());

            // Keeps the camera thread's texture the same size as the preview frames.
            cameraController.getCameraThread().setTextureSize(cameraController.getCameraParams().getPreviewSize().getWidth(), cameraController.getCameraParams().getPreviewSize().getHeight());
            //callback
            if (callback != null) {
                // Listeners get the chosen preview width, height and frame rotation through
                // onFocusChanged.
                callback.onFocusChanged(cameraController.getCameraParams().getPreviewSize().getWidth(), cameraController.getCameraParams().getPreviewSize().getHeight(), cameraController.getCameraParams().getFrameRotation());
                Logger2.info(logTag, "Preview Size is " + cameraController.getCameraParams().getPreviewSize().toString() +
                        "  Picture Size is " + cameraController.getCameraParams().getPictureSize().toString());
            }
            // get all best FPS Range
            cameraController.getStatusMonitor().loadCamera1Ranges(parameters);
            // Fps resolution: a target of 0 falls back to the configured fps, and a configured 0
            // as well means auto fps. Example: target 0, config 30 gives autoFps false and target
            // 30.
            int fixedFps = cameraController.getCameraParams().getTargetFps();
            if (fixedFps == 0) {
                fixedFps = cameraController.getConfigProvider().getPreviewFps();
                cameraController.getCameraParams().setAutoFps(fixedFps == 0); // FPS 为 0 就是采用自动FPS
                cameraController.getCameraParams().setTargetFps(fixedFps);
            }
            // Choose best FPSRange
            if (fixedFps > 0) { //非自动 FPS
                cameraController.getFrameBuffer().setTargetFps(fixedFps);
                // Example: a range of (15000, 30000) is applied as is, and 30000 / 1000 = 30 is
                // sent through onStateChanged, since Camera1 ranges are in fps times 1000.
                Size bestFPSRange = cameraController.getStatusMonitor().findRangeForFps(fixedFps);

                if (bestFPSRange != null) {
                    // With auto fps the range is looked up but not applied, leaving the device's
                    // own range.
                    if (!cameraController.getCameraParams().isAutoFps()) {
                        parameters.setPreviewFpsRange(bestFPSRange.getWidth(), bestFPSRange.getHeight());
                        int fix_fps = (bestFPSRange.getHeight()) / 1000;
                        Logger2.info(logTag, "onPreviewFpsUpdated fix fps 1: " + fix_fps);
                        callback.onStateChanged(fix_fps);
                    } else {
                        Logger2.info(logTag, "fpsRange is auto select, target fps is set:" + fixedFps);
                    }
                }
                // The target is overwritten with the monitor's max fps divided by 1000, whatever
                // range was picked above.
                cameraController.getCameraParams().setTargetFps(cameraController.getStatusMonitor().getMaxFps() / 1000);
                Logger2.info(logTag, "fpsRange is " + bestFPSRange);
            } else {
                // No positive fps anywhere: target 0 on both params and frame buffer, auto fps on.
                cameraController.getCameraParams().setTargetFps(0);
                cameraController.getFrameBuffer().setTargetFps(0);
                cameraController.getCameraParams().setAutoFps(true);
                Logger2.info(logTag, "fpsRange is auto select ");
            }

            updateFocusMode();
            if (cameraController.getConfigProvider().isRecordingHintEnabled()) {
                parameters.setRecordingHint(true);
            }
            // Single write of sizes, fps range, focus mode and hint; a rejection throws into the
            // catch below.
            camera.setParameters(parameters);
            if (!videoSizes.isEmpty()) {
                // The first supported preview size is recorded as the max preview size.
                cameraController.getCameraParams().setMaxPreviewSize(videoSizes.get(0));
            }
        } catch (Exception e) {
            Logger2.error(logTag, "adjustCameraParameters " + Log.getStackTraceString(e));
            camera.release();
            camera = null;
            return false;
        }
        // three NV21 buffers for the preview callback
        int bufferSize = cameraController.getCameraParams().getPreviewSize().getWidth() * cameraController.getCameraParams().getPreviewSize().getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        // Each buffer holds width * height * 12 / 8 bytes, so 1280x720 gives 1,382,400. With
        // setPreviewCallbackWithBuffer a frame is delivered only into a queued buffer, and
        // onPreviewFrame queues each one again after copying, so three buffers keep frames
        // flowing.
        for (int i = 0; i < 3; ++i) {
            byte[] buffer = new byte[bufferSize];
            camera.addCallbackBuffer(buffer);
        }
        return true;
    }

    /**
     * 开始预览并进行预览帧数等东西的初始化
     */
    private boolean startPreview() {
        Logger2.info(logTag, "startPreview captureDataType:" + cameraController.getConfigProvider().getCaptureDataType());
        if (camera == null) {
            Logger2.error(logTag, "startPreview fail");
            return false;
        }

        // The callback and fresh timing counters are in place before preview starts, so the first
        // frame is caught.
        setPreviewCallbackBuffer();

        try {
            // On a RuntimeException the device is released and false is returned, which
            // openCameraImpl reports as code 3.
            SensitiveApiGuard.startPreview(camera);
        } catch (RuntimeException e) {
            Logger2.error(logTag, "startPreview " + Log.getStackTraceString(e));
            camera.release();
            camera = null;
            return false;
        }

        Logger2.info(logTag, "startPreview finish");
        return true;
    }

    private void setPreviewCallbackBuffer() {
        if (camera == null) {
            return;
        }
        // Resets the timing counters so getFrameInterval reflects only this preview session.
        maxFrameInterval = 0;
        lastFrameTime = 0;
        camera.setPreviewCallbackWithBuffer(this::onPreviewFrame);
    }

    /**
     * 这里对预览帧进行处理，包括转换格式和裁剪等操作
     */
    private void onPreviewFrame(byte[] data, Camera _camera) {
        // Frames from any Camera other than the held one are dropped.
        if (_camera != camera) {
            Logger2.error(logTag, "Callback from a different camera. This should never happen.");
            return;
        }
        if (!isCameraOpened()) {
            Logger2.error(logTag, "Bytebuffer frame captured but camera is no longer running.");
            return;
        }
        // The first frame sets its own time, so its gap counts as 0. Example: frames at 1000, 1033
        // and 1100 ms leave maxFrameInterval at 67.
        if (lastFrameTime == 0) {
            lastFrameTime = SystemClock.elapsedRealtime();
        }
        long costLastFrame = SystemClock.elapsedRealtime() - lastFrameTime;
        if (costLastFrame > maxFrameInterval) {
            maxFrameInterval = costLastFrame;
        }
        lastFrameTime = SystemClock.elapsedRealtime();

        // Runs once per first frame. The three durations are reported unless already reported, and
        // each is -1 when no open start time was recorded. Example: open start 100, opened 400,
        // first frame 550 gives 300, 150 and 450.
        if (!cameraController.getCameraParams().isFirstFrameReceived()) {
            cameraController.getCameraParams().setFirstFrameTime(lastFrameTime); // 首帧的时间
            Logger2.info(logTag, "listenForFirstYUVFrame.");
            cameraController.getCameraParams().setFirstFrameReceived(true);
            if (!cameraController.getCameraParams().isOpenCostReported()) {
                Map<String, Long> info = new HashMap<>();
                long open_time = cameraController.getCameraParams().getOpenStartTime();
                long duration1 = open_time > 0 ? cameraController.getCameraParams().getOpenedTime() - open_time : -1;
                info.put("from_open_to_opened", duration1);
                long duration2 = open_time > 0 ? cameraController.getCameraParams().getFirstFrameTime() - cameraController.getCameraParams().getOpenedTime() : -1;
                info.put("from_opened_to_frame", duration2);
                long duration3 = open_time > 0 ? cameraController.getCameraParams().getFirstFrameTime() - open_time : -1;
                info.put("from_open_to_frame", duration3);
                cameraController.getEventReporter().reportFstFrameEvent(info);
            }
        }

        EffectFrame pddFrame = null;

        // data goes back to the camera at the end of this method and is overwritten by later
        // frames, so every branch copies it first. Timestamps are ms times 1000000, i.e.
        // nanoseconds.
        if (cameraController.getConfigProvider().getCaptureDataType() == 0) {
            try {
                if (cameraController.getCameraParams().isUseByteBufferPool()) { // use nv21 buffer
                    // A pooled direct buffer sized to the frame; rewind after put so readers start
                    // at position 0. The pool is cleared in releaseCamera.
                    ByteBufferPool.PooledBuffer directBuffer = ByteBufferPool.getInstance().obtain(data.length);
                    directBuffer.buffer.put(data);
                    ((Buffer) directBuffer.buffer).rewind();
                    pddFrame = new EffectFrame(1, directBuffer, cameraController.getCameraParams().getPreviewSize().getWidth(), cameraController.getCameraParams().getPreviewSize().getHeight(),
                            cameraController.getCameraParams().getFrameRotation(), lastFrameTime * 1000000);
                } else {
                    ByteBuffer directBuffer = ByteBuffer.allocateDirect(data.length);
                    directBuffer.put(data);
                    ((Buffer) directBuffer).rewind();
                    pddFrame = new EffectFrame(1, directBuffer, cameraController.getCameraParams().getPreviewSize().getWidth(), cameraController.getCameraParams().getPreviewSize().getHeight(),
                            cameraController.getCameraParams().getFrameRotation(), lastFrameTime * 1000000);
                }
            } catch (OutOfMemoryError e) {
                // On out of memory the frame is dropped and the session controller is notified;
                // the buffer is still queued again below.
                Logger2.warn(logTag, " out of memory 1", e);
                cameraController.getCameraParams().getSessionController().onOom();
            }
        } else {
            try {
                byte[] byteData = new byte[data.length];
                System.arraycopy(data, 0, byteData, 0, data.length);
                // Cropping runs only when it is enabled and the display width and height are both
                // above 0. The frame then takes the crop's width and height instead of the preview
                // size.
                if (cameraController.getConfigProvider().isPreviewCropEnabled()
                        && cameraController.getDisplayWidth() > 0
                        && cameraController.getDisplayHeight() > 0) {
                    // The crop rectangle comes from the frame rotation, the preview size and the
                    // display size, and cropNv21 cuts it from the copied frame.
                    CameraUtils.CropRect cropRc = CameraUtils.calculatePreviewCrop(cameraController.getCameraParams().getFrameRotation(), cameraController.getCameraParams().getPreviewSize().getWidth(), cameraController.getCameraParams().getPreviewSize().getHeight(),
                            cameraController.getDisplayWidth(), cameraController.getDisplayHeight());
                    byte[] cropData = CameraUtils.cropNv21(byteData, cameraController.getCameraParams().getPreviewSize().getWidth(), cameraController.getCameraParams().getPreviewSize().getHeight(), cropRc.left, cropRc.top, cropRc.width, cropRc.height);
                    pddFrame = new EffectFrame(1, cropData, cropRc.width, cropRc.height, cameraController.getCameraParams().getFrameRotation(), lastFrameTime * 1000000);
                } else {
                    pddFrame = new EffectFrame(1, byteData, cameraController.getCameraParams().getPreviewSize().getWidth(), cameraController.getCameraParams().getPreviewSize().getHeight(),
                            cameraController.getCameraParams().getFrameRotation(), lastFrameTime * 1000000);
                }
            } catch (OutOfMemoryError e) {
                Logger2.warn(logTag, " out of memory 2", e);
                cameraController.getCameraParams().getSessionController().onOom();
            }
        }

        if (pddFrame != null) {
            if (callback != null) {
                callback.onFrame(pddFrame);
            }
        }
        // Queues the buffer again; without this the camera soon runs out of buffers and frames
        // stop.
        _camera.addCallbackBuffer(data);
    }

    /**
     * 根据相机方向和需要被给旋转的角度进行处理
     */
    private int calculateDisplayOrientation(Camera.CameraInfo info, int degrees) {
        // Front cameras are mirrored, so the angle is negated after adding. Example: front sensor
        // 270 with degrees 0 gives (360 - 270) % 360 = 90; back sensor 90 with degrees 0 gives 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror
            return (360 - (info.orientation + degrees) % 360) % 360;
        } else { // back-facing
            return ((info.orientation - degrees) + 360) % 360;
        }
    }

    @Override
    public void releaseResources() {
        Logger2.info(logTag, "closeCameraInternal");
        try {
            // A RuntimeException from releaseCamera is logged and not rethrown.
            releaseCamera();
        } catch (RuntimeException e) {
            Logger2.error(logTag, "closeCameraInternal " + Log.getStackTraceString(e));
        }
    }

    @Override
    public int fixPreviewFps(int desiredFps) {
        int returnFps = 0;
        Logger2.info(logTag, "updatePreviewFpsInternal fps: " + desiredFps);
        if (camera == null) {
            Logger2.error(logTag, "updatePreviewFpsInternal fail mCamera is null");
            return returnFps;
        }

        try {
            Size resultFPSRange = cameraController.getStatusMonitor().findRangeForFps(desiredFps);

            if (resultFPSRange == null) {
                Logger2.error(logTag, "updatePreviewFpsInternal fail fpsRange null");
                return returnFps;
            }

            Logger2.info(logTag, "updatePreviewFpsInternal Matchest fpsRange = " + resultFPSRange.toString());

            Parameters parameters = camera.getParameters();
            parameters.setPreviewFpsRange(resultFPSRange.getWidth(), resultFPSRange.getHeight());
            camera.setParameters(parameters);
            int fix_fps = (resultFPSRange.getHeight()) / 1000;
            Logger2.info(logTag, "onPreviewFpsUpdated fix fps 2: " + fix_fps);

            returnFps = resultFPSRange.getHeight() / 1000;

        } catch (Exception e) {
            Logger2.error(logTag, "updatePreviewFpsInternal Exception " + Log.getStackTraceString(e));
        }
        return returnFps;
    }

    @Override
    protected void setFocusRegion(float x, float y, float width, float height) {
        Logger2.info(logTag, "setAFAERectInternal x:%f y:%f viewWidth:%f viewHeight:%f", x, y, width, height);
        // A half-size of 100 gives a 200x200 square in camera area units.
        Rect rect = calculateTapArea(x, y, width, height, 100);
        setFocusAndMeteringArea(rect);
    }


    /**
     * The same square with weight 100 is used for both focus and metering; a kind with no
     * supported areas is skipped and logged. Action 24 is reported with 4 when focus areas are
     * unsupported, 8 on an exception and 0 after setParameters returns.
     */
    private void setFocusAndMeteringArea(Rect rect) {
        if (camera == null) {
            return;
        }
        try {
            Parameters cameraSetting = camera.getParameters();
            Camera.Area focusArea = new Camera.Area(rect, 100);
            List<Camera.Area> focusAreas = new ArrayList<>();
            focusAreas.add(focusArea);

            if (cameraSetting.getMaxNumFocusAreas() > 0) {
                cameraSetting.setFocusAreas(focusAreas);
            } else {
                cameraController.getEventReporter().reportActionResultEvent(24, 4);
                Logger2.error(logTag, "setAFAERectInternal fail getMaxNumFocusAreas is 0");
            }

            if (cameraSetting.getMaxNumMeteringAreas() > 0) {
                cameraSetting.setMeteringAreas(focusAreas);

            } else {
                Logger2.error(logTag, "setAFAERectInternal fail getMaxNumMeteringAreas is 0");
            }

            camera.setParameters(cameraSetting);

            cameraController.getEventReporter().reportActionResultEvent(24, 0);
        } catch (Exception e) {
            cameraController.getEventReporter().reportActionResultEvent(24, 8);
            Logger2.warn(logTag, "setAFAERectInternal", e);
        }
    }

    /**
     * Converts the tap to camera coordinates, then shifts the centre by r to get the top-left
     * corner, clamped to stay inside. Example: a tap mapping to (0, 0) gives the rect (-100, -100,
     * 100, 100).
     */
    private Rect calculateTapArea(double x, double y, float width, float height, int tapSizeLarge) {
        int r = tapSizeLarge;
        int[] coordinate = toCameraCoordinates(x, y, width, height);
        int left = clampCoordinate(coordinate[0], r);
        int top = clampCoordinate(coordinate[1], r);
        return new Rect(left, top, left + r * 2, top + r * 2);
    }

    /**
     * 将屏幕上的点击坐标转换成camera坐标系的坐标
     */
    private int[] toCameraCoordinates(double x, double y, float screenWidth, float screenHeight) {
        int[] coordinates = new int[2];

        // CoordinateMapper maps the view point into preview pixels, using the frame rotation.
        int[] previewCoordinates = CoordinateMapper.mapPoint(x, y, new Resolution((int) screenWidth, (int) screenHeight),
                cameraController.getCameraParams().getPreviewSize(), cameraController.getCameraParams().getFrameRotation());

        // Scales preview pixels into the camera area range -1000..1000. Example: x 960 on a 1280
        // wide preview gives 960 / 1280 * 2000 - 1000 = 500.
        coordinates[0] = Double.valueOf(((float) previewCoordinates[0] / (float) cameraController.getCameraParams().getPreviewSize().getWidth()) * 2000 - 1000).intValue();
        coordinates[1] = Double.valueOf(((float) previewCoordinates[1] / (float) cameraController.getCameraParams().getPreviewSize().getHeight()) * 2000 - 1000).intValue();

        return coordinates;
    }

    /**
     * 判断是否超过camera坐标系的最大值
     */
    private int clampCoordinate(int coordinate, int r) {
        // Returns the left or top edge of a square of side 2r that stays inside -1000..1000.
        // Example with r 100: 950 gives 800, for an edge range of 800..1000; -950 gives -1000; 500
        // gives 400.
        if (Math.abs(coordinate) + r > 1000) {
            if (coordinate > 0) {
                return 1000 - r * 2;
            } else {
                return -1000;
            }
        } else {
            return coordinate - r;
        }
    }

    @Override
    protected void setAutoFocusImpl(boolean supportAutoFocus) {
        // Continuous picture focus is set first, then face detection is toggled. Any exception
        // reports action 21 with code 8.
        try {
            Logger2.info(logTag, "setAutoFocusModeInternal ", supportAutoFocus);

            setFocusModeInternal(0);
            applyAutoFocusMode(supportAutoFocus);

        } catch (Exception e) {

            Logger2.warn(logTag, "setAutoFocusMode ", e);
            cameraController.getEventReporter().reportActionResultEvent(21, 8);
        }
    }

    // 0: continuous picture, 1: auto, otherwise the current mode is kept
    private void setFocusModeInternal(int focusMode) {
        if (camera == null) {
            return;
        }

        Parameters cameraParameters = camera.getParameters();
        if (cameraParameters == null) {
            return;
        }

        // The current mode is the default, so values other than 0 and 1 reapply it unchanged.
        String internalFocusMode = cameraParameters.getFocusMode();
        switch (focusMode) {
            case 0:
                internalFocusMode = Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                break;
            case 1:
                internalFocusMode = Parameters.FOCUS_MODE_AUTO;
                break;
        }
        cameraParameters.setFocusMode(internalFocusMode);
        camera.setParameters(cameraParameters);
    }

    private void applyAutoFocusMode(boolean supportAutoFocus) {
        if (camera == null) {
            return;
        }

        // The flag turns face detection on or off. Action 21 with code 0 is reported only when
        // camera is non-null.
        if (supportAutoFocus) {
            camera.startFaceDetection();
        } else {
            camera.stopFaceDetection();
        }
        cameraController.getEventReporter().reportActionResultEvent(21, 0);

    }

    @Override
    public float getZoomRatio() {
        if (camera != null) {
            try {
                Parameters parameters = camera.getParameters();
                if (parameters != null) {
                    int maxValue = parameters.getMaxExposureCompensation();
                    int minValue = parameters.getMinExposureCompensation();
                    int curValue = parameters.getExposureCompensation();
                    int range = maxValue - minValue;
                    if (range > 0) {
                        cameraController.getEventReporter().reportActionResultEvent(22, 0);
                        return (float) (curValue - minValue) / (float) range;
                    } else {
                        cameraController.getEventReporter().reportActionResultEvent(22, 13);
                        return 0f;
                    }
                }
            } catch (Exception e) {
                Logger2.error(logTag, "getExposureScale excep:" + Log.getStackTraceString(e));
                cameraController.getEventReporter().reportActionResultEvent(22, 8);
            }
        }
        return 0f;
    }

    @Override
    public long getFrameInterval() {
        if (lastFrameTime > 0 && maxFrameInterval > 0) {
            long costLastFrame = SystemClock.elapsedRealtime() - lastFrameTime;
            if (costLastFrame > maxFrameInterval) {
                Logger2.info(logTag, "getMaxCameraFrameInterval interval:" + costLastFrame + "  maxFrameInterval:" + maxFrameInterval);
                return costLastFrame;
            }
        }
        return maxFrameInterval;
    }

}
