/*
 * Puts a camera manager and a detection presenter behind one object. The constructor builds a
 * DetectionStatus from the config and shares it with the presenter, then registers this object as
 * the camera's FaceCallback. Each camera frame arrives through onFrame and goes straight to the
 * presenter, while camera events are passed on to the config's base callback. Callers open the
 * camera, get its view, start detection with an ActionParam, call onResume, onPause and onStop
 * from the host lifecycle, and call destroy last.
 */
package com.valdanor.pinduoduo.faceantispoofing;

import android.app.Application;
import android.content.Context;
import android.view.View;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.faceantispoofing.callback.FaceAntiSpoofingCallback;
import com.valdanor.pinduoduo.faceantispoofing.config.DetectConfig;
import com.valdanor.pinduoduo.faceantispoofing.core.DetectionStatus;
import com.valdanor.pinduoduo.faceantispoofing.core.FaceAntiSpoofingApi;
import com.valdanor.pinduoduo.faceantispoofing.core.FaceDetectPresenter;
import com.valdanor.pinduoduo.faceantispoofing.core.FileUtil;
import com.valdanor.pinduoduo.faceantispoofing.data.ActionParam;

public class FaceAntiSpoofingBaseSDK implements FaceAntiSpoofingApi.FaceCallback {

    private static final String TAG = "FaceAntiSpoofing.FaceAntiSpoofingBaseSDK";

    private final FaceDetectPresenter detector;
    private final DetectionStatus status;
    private final FaceAntiSpoofingApi cameraManager;

    private DetectConfig config;

    private FaceAntiSpoofingCallback callback;

    public FaceAntiSpoofingBaseSDK(Application application, DetectConfig config) {
        Context context = application.getApplicationContext();
        this.config = config;
        // Read once here; if the config has no base callback, every relay below is skipped by its
        // null check.
        this.callback = config.getBaseCallback();
        this.status = new DetectionStatus(config);
        //创建相关组件
        detector = new FaceDetectPresenter(context, this.config, status);
        cameraManager = new FaceAntiSpoofingApi(context, this, this.config.getWidth(), this.config.getHeight());

        // Runs after both components exist, and the presenter holds the same config reference, so
        // the cache directory set here lands on the presenter's config too.
        checkImagePath();
    }

    private void checkImagePath() {
        String cachePath = FileUtil.getTimeDir();

        Logger2.info(TAG, "image path: %s", cachePath);
        // On success the new directory is stored in the config; on failure no cache directory is
        // set and error code 10020 goes to the callback instead of an exception.
        if (FileUtil.makeDirs(cachePath)) {
            if (config != null) {
                config.setCacheDir(cachePath);
            }
        } else {
            if (callback != null) {
                callback.onError(10020);
            }
        }
    }
    @Override
    public void onFaceAppear() {
        if (callback != null) {
            callback.onStop();
        }
        // The face model is loaded only after a face is reported, and only after the callback has
        // been notified.
        detector.initFaceModel();
    }

    @Override
    public void onStatusChanged(int curColor) {
        if (callback != null) {
            callback.onError(curColor);
        }
    }
    @Override
    public void onColorPosition(int color) {
        if (callback != null) {
            callback.onWarning(color);
        }
    }

    @Override
    public void onFrame(byte[] nv21, int width, int height, int orientation, int cameraFacing) {
        // The NV21 buffer and its size, orientation and facing are passed on unchanged.
        detector.onFrame(nv21, width, height, orientation, cameraFacing);
    }

    /**
     * 启动相机
     */
    public void openCamera() {
        Logger2.info(TAG, "[openCamera]");
        cameraManager.start();
    }

    /**
     * 获取相机view
     *
     * @return 相机view
     */
    public View getCameraView() {
        Logger2.info(TAG, "[getCameraView]");
        return cameraManager.getView();
    }

    /**
     * 启动活体检测
     */
    public boolean startDetection(ActionParam param) {
        Logger2.info(TAG, "[startFaceAntiSpoofing]");
        return detector.startDetect(param);
    }


    public void cancelDetection() {
        detector.finishFlash();
    }


    /**
     * 相机生命周期
     */
    public void onResume() {
        Logger2.info(TAG, "[onResume]");
        cameraManager.resume();
    }

    /**
     * 相机生命周期
     */
    public void onPause() {
        Logger2.info(TAG, "[onPause]");
        cameraManager.pause();
    }

    /**
     * 相机生命周期
     */
    public void onStop() {
        Logger2.info(TAG, "[onStop]");
        cameraManager.stop();
        // The camera is stopped first, then recording and detection are stopped through
        // stopDetection.
        stopDetection();
    }

    /**
     * 停止活体检测
     */
    public void stopDetection() {
        Logger2.info(TAG, "[stopFaceAntiSpoofing]");
        // Recording is ended with code 3 before the presenter stops detecting.
        status.stopRecord(3);
        detector.stopDetect();
    }

    public void destroy() {
        Logger2.info(TAG, "[destroy]");
        cameraManager.release();
        detector.release();
        // After this, relays and checkImagePath skip the callback and config; the camera manager
        // and presenter stay referenced but released.
        this.config = null;
        this.callback = null;
    }

}
