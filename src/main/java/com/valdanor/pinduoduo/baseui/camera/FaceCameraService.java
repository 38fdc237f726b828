/*
 * Supplies the camera side of the face algorithm on top of a camera engine. init builds the engine
 * and a camera object, the preview methods resume, open and stop them, and startDetect records to
 * a file through the engine's controller. Frames arrive in onFrame and open results in
 * onCameraOpened or onCameraOpenError, and each is forwarded to the FaceCallback given to init.
 * init must run first, because getPreviewView uses the engine without a null check.
 */
package com.valdanor.pinduoduo.baseui.camera;

import android.content.Context;
import android.view.View;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.AbstractCamera;
import com.valdanor.pdd_av_foundation.androidcamera.CameraController;
import com.valdanor.pdd_av_foundation.androidcamera.CameraEngine;
import com.valdanor.pdd_av_foundation.androidcamera.image.FrameCallback;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.config.CaptureOptions;
import com.valdanor.pdd_av_foundation.androidcamera.config.EncodeSettings;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ProgressListener;
import com.valdanor.pdd_av_foundation.androidcamera.preview.PreviewSurfaceView;
import com.valdanor.pdd_av_foundation.androidcamera.record.RecordMode;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;
import com.valdanor.pinduoduo.faceantispoofing.init.FaceAlgorithm;
import com.valdanor.pinduoduo.faceantispoofing.core.DetectionStatus;
import com.valdanor.pinduoduo.faceantispoofing.core.FaceAntiSpoofingApi;

public class FaceCameraService implements FrameCallback, ProgressListener, FaceAlgorithm {

    private static final String TAG = "FaceAntiSpoofing.CameraServiceImpl";

    private CameraEngine cameraDevice;

    private AbstractCamera cameraConfig;

    /**
     * Fetched lazily from the engine on the first startDetect and dropped by releaseCamera, so
     * isDetecting is false before recording starts and after release.
     */
    private CameraController detector;

    private FaceAntiSpoofingApi.FaceCallback frameCallback;

    /**
     * Requested size, reused by getPreviewView to limit the preview view's ratio.
     */
    private Resolution previewSize;

    // 持续无帧回调
    private boolean timeoutReported;
    /**
     * Count of null frames in a row, reset by any non-null frame. The flag above is never cleared,
     * so status 10013 is sent at most once per instance.
     */
    private int errorCount;

    public FaceCameraService() {
    }

    @Override
    public void init(Context context, int width, int height, FaceAntiSpoofingApi.FaceCallback faceCallback) {
        this.frameCallback = faceCallback;
        previewSize = new Resolution(width, height);
        CaptureOptions captureOptions = CaptureOptions.newBuilder().setEnabled(false).setStabilize(true).build();
        cameraDevice = CameraEngine.create(context, captureOptions);
        cameraDevice.setCameraId("face_anti_spoofing");
        cameraDevice.setPicCallback(this);
        // Camera id 0 with a 15 fps preview, autofocus off, rotation 1 and the requested size,
        // then attached to the engine through setXCamera.
        cameraConfig = AbstractCamera.create(context, CameraConfig.newBuilder()
                .setCameraId(0).setPreviewFps(15).setAutoFocus(false).setPreviewSize(previewSize).setRotation(1).build());
        cameraDevice.setXCamera(cameraConfig);
    }

    @Override
    public void unbind() {
        if (cameraConfig != null) {
            cameraConfig.onCameraEvent(null);
        }
    }

    @Override
    public View getPreviewView() {
        // The ratio limit applies only when the engine's view is a PreviewSurfaceView; any other
        // view is returned as is.
        View previewView = cameraDevice.getPreviewView();
        if (previewView instanceof PreviewSurfaceView) {
            ((PreviewSurfaceView) previewView).setPreLimitRatio(previewSize);
        }
        return previewView;
    }

    @Override
    public void startPreview() {
        if (cameraDevice != null) {
            cameraDevice.resume();
        }
        // Opens the camera with this service as the open listener: onCameraOpened once it is open,
        // onCameraOpenError with the error code otherwise.
        if (cameraConfig != null) {
            cameraConfig.onCameraError(this);
        }
    }

    @Override
    public void resumePreview() {
        if (cameraDevice != null) {
            cameraDevice.resume();
        }
    }

    @Override
    public void pausePreview() {
        if (cameraDevice != null) {
            cameraDevice.stop();
        }
        if (cameraConfig != null) {
            cameraConfig.onStart();
        }
    }

    @Override
    public void releaseCamera() {
        if (cameraDevice != null) {
            cameraDevice.release();
        }
        // Engine and camera references are kept, so unbind still reaches the camera. Clearing the
        // callback turns later frame and open events into no-ops through their null checks.
        detector = null;
        frameCallback = null;
    }

    @Override
    public void startDetect(String path, DetectionStatus.RecordCallback callback) {
        if (detector == null && cameraDevice != null) {
            detector = cameraDevice.getFaceHelper();
        }
        // With no engine or no controller, the method returns without ever calling the record
        // callback.
        if (detector == null) {
            return;
        }
        EncodeSettings encodeSettings = new EncodeSettings.EncodeSettingsBuilder().setFrameRate(15).build();
        // Records without audio at 15 fps to path; the controller's start and error events map to
        // the record callback's success and error.
        detector.start(RecordMode.NO_AUDIO_MODE, encodeSettings, path, new CameraController.ControllerListener() {
            @Override
            public void onStart() {
                callback.onRecordSuccess();
            }

            @Override
            public void onError(int errorCode) {
                callback.onRecordError(errorCode);
            }
        });
    }

    @Override
    public void stopDetect() {
        if (detector != null) {
            detector.stop();
        }
    }

    @Override
    public boolean isDetecting() {
        return detector != null && detector.isRunning();
    }

    @Override
    public void onFrame(byte[] bytes, int width, int height, int rotation, int frameOrientation) {
        if (bytes == null) {
            errorCount++;
            // Report once after more than five empty frames in a row
            if (errorCount > 5 && !timeoutReported && frameCallback != null) {
                timeoutReported = true;
                frameCallback.onStatusChanged(10013);
            }
        } else {
            // 记录有效帧
            errorCount = 0;
            if (frameCallback != null) {
                // Every branch yields frameOrientation itself, so the value is forwarded
                // unchanged.
                int orientation;
                if (frameOrientation == 1) {
                    orientation = 1;
                } else if (frameOrientation == 2) {
                    orientation = 2;
                } else {
                    orientation = frameOrientation;
                }
                frameCallback.onFrame(bytes, width, height, rotation, orientation);
            }
        }
    }

    @Override
    public void onCameraOpened() {
        // Logs the camera's own fps and size, then signals onFaceAppear. The whole block is
        // skipped when either reference is null, as after releaseCamera.
        if (cameraConfig != null && frameCallback != null) {
            Resolution previewSize = cameraConfig.getPreviewSize();
            int previewFps = cameraConfig.getPreviewFps();
            Logger2.info(TAG, "current fps: " + previewFps);
            Logger2.info(TAG, "preview size: " + previewSize);
            frameCallback.onFaceAppear();
        }
    }

    @Override
    public void onCameraOpenError(int errorCode) {
        Logger2.error(TAG, "camera open error: " + errorCode);
        // The open error code is forwarded through onColorPosition; it is logged even when no
        // callback is set.
        if (frameCallback != null) {
            frameCallback.onColorPosition(errorCode);
        }
    }
}
