/*
 * Coordinates one liveness session. It owns a FaceAntiSpoofingManager and a FlashUtil, receives
 * their events through the controller, flash and zip callback interfaces, and forwards progress to
 * the two callbacks taken from DetectConfig. The expected order is initFaceModel, then waiting for
 * closePreview to mark the model ready, then startDetect, onFrame for each camera frame, and
 * finally stopDetect or release. Frames reach the manager only while detecting is true. When the
 * action stage emits an event, an optional colour-flash stage runs, and the collected results are
 * then zipped and reported either through onZipSuccess or as an error code.
 */
package com.valdanor.pinduoduo.faceantispoofing.core;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.almighty.bean.ImageFormat;
import com.valdanor.almighty.bean.LiveFaceData;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceAction;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceState;
import com.valdanor.pinduoduo.faceantispoofing.callback.CameraController;
import com.valdanor.pinduoduo.faceantispoofing.callback.FaceAntiSpoofingCallback;
import com.valdanor.pinduoduo.faceantispoofing.callback.FaceStateCallback;
import com.valdanor.pinduoduo.faceantispoofing.callback.PreviewController;
import com.valdanor.pinduoduo.faceantispoofing.config.DetectConfig;
import com.valdanor.pinduoduo.faceantispoofing.config.FlashConfig;
import com.valdanor.pinduoduo.faceantispoofing.data.ActionParam;
import com.valdanor.pinduoduo.faceantispoofing.data.FaceAntiSpoofingEvent;
import com.valdanor.pinduoduo.faceantispoofing.data.FlashImage;

import java.util.List;

public class FaceDetectPresenter implements CameraController, PreviewController, FlashUtil.FlashCallback, ZipTask.ZipCallback {

    private final FaceAntiSpoofingCallback baseCallback;
    private final FaceStateCallback statusCallback;
    private final FaceAntiSpoofingManager controller;
    private boolean modelReady;
    /**
     * Filled by setEvent or onFlashComplete and given the zip path in onZipSuccess; both of those
     * methods create it when no event arrived first.
     */
    private FaceAntiSpoofingEvent detectResult;
    private final Context context;
    /**
     * The zip salt from startDetect, passed to ZipTask as the directory to pack.
     */
    private String videoPath;
    /**
     * The salt from startDetect, used as the recording target in setFaceType.
     */
    private String savePath;
    /**
     * Gates onFrame. It is set true by onSetColor and setRotation, and cleared by setEvent,
     * setLevel, onFlashComplete and stopDetect.
     */
    private boolean detecting;
    private boolean recording;
    private boolean flashEnabled;
    private final DetectConfig config;
    private final DetectionStatus recorder;
    private final FlashUtil flashController;

    public FaceDetectPresenter(
            Context context,
            DetectConfig config,
            DetectionStatus recorder) {
        this.context = context;
        this.config = config;
        this.controller = new FaceAntiSpoofingManager();
        this.baseCallback = config.getBaseCallback();
        this.statusCallback = config.getStatusCallback();
        this.recorder = recorder;
        this.flashController = new FlashUtil(this, config);
    }

    @Override
    public void onFlashReset() {
        controller.initLightReflectionParam();
    }

    @Override
    public void onFlashStart() {
        controller.postTimeOutRunnable();
    }

    /**
     * Ends the flash stage: it stores the captured images, stops feeding frames, cancels the
     * manager's timeout, notifies the end of analysis and then packs the results.
     */
    @Override
    public void onFlashComplete(List<FlashImage> images) {
        if (detectResult == null) {
            detectResult = new FaceAntiSpoofingEvent();
        }
        detectResult.flashImages = images;
        detecting = false;
        controller.stopTimeOutRunnable();
        statusCallback.onAnalysisEnd();
        packAndUpload();
    }

    @Override
    public void onSetColor(String color, String length) {
        // Re-enables frame feeding for each colour, so frames taken under that colour reach the
        // manager.
        detecting = true;
        controller.setColorAndImage(color, length);
    }

    /**
     * 初始化人脸模型
     */
    public void initFaceModel() {
        // When the model is already ready, this answers onCameraReady at once instead of
        // initialising again; otherwise readiness is reported later through closePreview.
        if (modelReady) {
            Logger2.info("FaceAntiSpoofing.FaceAlgorithmUtil", "[initFaceModel] model ready");
            baseCallback.onCameraReady();
            return;
        }

        initFaceAntiSpoofingModel();
    }

    private void initFaceAntiSpoofingModel() {
        if (modelReady) {
            Logger2.info("FaceAntiSpoofing.FaceAlgorithmUtil", "face anti spoofing model ready");
            return;
        }

        Logger2.info("FaceAntiSpoofing.FaceAlgorithmUtil", "[initFaceAntiSpoofingModel]");
        // Passes this presenter to the manager both as the init callback and as the action
        // callback, so the manager's events come back to the override methods below.
        controller.init(context, config,  this);
        controller.setActionCallback(this);
    }

    @Override
    public void openPreview() {
        baseCallback.onStart();
    }

    @Override
    public void closePreview() {
        // This is the only place modelReady becomes true; startDetect refuses to run until it has.
        modelReady = true;
        baseCallback.onCameraReady();
    }

    @Override
    public void setCameraId(int cameraId) {
        baseCallback.onImageSaved("face_anti_spoofing", cameraId);
    }

    @Override
    public void setFaceType(FaceAction type) {
        // Recording starts only when the last startDetect asked for it, and it writes to that
        // call's salt path; the action type is reported either way.
        if (recording) {
            recorder.startRecord(savePath);
        } else {
            Logger2.info("FaceAntiSpoofing.FaceAlgorithmUtil", "can not record");
        }
        statusCallback.onFaceType(type);
    }

    @Override
    public void setRotation(FaceAction type) {
        // Frame feeding resumes even while flashing, but during a flash the type change is not
        // reported to the status callback.
        detecting = true; // action 后, 重置detecting
        if (!flashController.isFlashing()) {
            statusCallback.onTypeChanged(type);
        }
    }

    @Override
    public void setPreviewMode(FaceAction type) {
        statusCallback.onStarted(type);
    }

    @Override
    public void setMode(FaceAction type) {
        // A face found in the middle of a flash restarts flash preparation and turns quality
        // reading back on, instead of reporting success.
        if (flashController.isFlashing()) {
            Logger2.info("FaceAntiSpoofing.FaceAlgorithmUtil", "face appear while flashing");
            flashController.prepareFlash();
            controller.setQualityReadable(true);
        } else {
            statusCallback.onSuccess(type);
        }
    }

    @Override
    public void start() {
        // Losing the face during a flash fails the flash and turns quality reading off before
        // analysis start is reported.
        if (flashController.isFlashing()) {
            Logger2.info("FaceAntiSpoofing.FaceAlgorithmUtil", "face disappear while flashing");
            flashController.onFlashFail();
            controller.setQualityReadable(false);
        }

        statusCallback.onAnalysisStart();
    }

    @Override
    public void setFaceStatus(FaceState state) {
        // A boundary state during a flash aborts it the same way as a lost face, and the state is
        // still reported afterwards.
        if (flashController.isFlashing()) {
            Logger2.info("FaceAntiSpoofing.FaceAlgorithmUtil", "face onBoundaryState while flashing");
            flashController.onFlashFail();
            controller.setQualityReadable(false);
        }
        statusCallback.onStatus(state);
    }

    @Override
    public boolean isRunning() {
        return flashController.isFlashing();
    }

    /**
     * Returns false without changing any state when the model is not ready. Flash is enabled only
     * when the parameter asks for it and a FlashConfig is present; for example, a flash request
     * with a null config runs the session without the flash stage.
     */
    public boolean startDetect(ActionParam param) {
        if (!modelReady) {
            Logger2.info("FaceAntiSpoofing.FaceAlgorithmUtil", "start face detect fail, face anti spoofing model not ready");
            return false;
        }

        videoPath = param.getZipSalt();
        savePath = param.getSalt();
        recording = param.isRecording();

        FlashConfig flashConfig = param.getFlashConfig();
        flashEnabled = param.isFlashEnabled() && flashConfig != null;
        flashController.setFlashConfig(flashConfig);

        controller.initActionParam(param);

        return true;
    }

    public void onFrame(byte[] data, int width, int height, int sensorRotation, int format) {
        if (!detecting) {
            return;
        }
        // A format of 1 selects NV21 and any other value selects I420. The last argument is true
        // only when sensorRotation is exactly 270.
        LiveFaceData frameData = new LiveFaceData(
                data,
                format == 1 ? ImageFormat.YUV_NV21 : ImageFormat.YUV_I420,
                width,
                height,
                sensorRotation,
                sensorRotation == 270
        );
        controller.detect(frameData);
    }

    /**
     * Does nothing unless the last startDetect enabled the flash stage.
     */
    public void finishFlash() {
        if (flashEnabled) {
            flashController.setFlashColor();
        }
    }

    /**
     * Ends the action stage. It stores the event, stops recording with code 1, reports whether a
     * flash follows and stops feeding frames. It then either prepares the flash or packs the
     * results right away.
     */
    @Override
    public void setEvent(FaceAntiSpoofingEvent event) {
        detectResult = event;
        recorder.stopRecord(1);
        statusCallback.onReadyChanged(flashEnabled);

        detecting = false;

        if (flashEnabled) {
            flashController.prepareFlash();
            controller.setQualityReadable(true);
        } else {
            packAndUpload();
        }
    }

    @Override
    public void setMaxRetry(int position) {
        Logger2.info("FaceAntiSpoofing.FaceAlgorithmUtil", "[onColorPosition]: " + position);
        flashController.onColorPosition(position);
    }

    /**
     * Failure path: it stops frame feeding, stops recording with code 2, and both fails and stops
     * the flash before reporting onFailure.
     */
    @Override
    public void setLevel(FaceAction type) {
        detecting = false;
        recorder.stopRecord(2);
        flashController.onFlashFail();
        flashController.stopFlash();
        statusCallback.onFailure(type);
    }

    @Override
    public void onZipSuccess(String filePath) {
        Logger2.info("FaceAntiSpoofing.FaceAlgorithmUtil", "zip file success, save path is : " + filePath);
        if (detectResult == null) {
            detectResult = new FaceAntiSpoofingEvent();
        }
        detectResult.savePath = filePath;
        baseCallback.onStatus(detectResult);
    }

    @Override
    public void onZipFailure() {
        // Zip failures are reported only as error code 10060; no partial result is delivered.
        baseCallback.onError(10060);
    }

    /**
     * Stops the session without releasing the model; modelReady stays true, so startDetect can be
     * called again.
     */
    public void stopDetect() {
        detecting = false;
        controller.setActionInProgress(false);
        controller.stopTimeOutRunnable();
        flashController.stopFlash();
    }

    /**
     * After release, startDetect returns false until initFaceModel runs and closePreview fires
     * again.
     */
    public void release() {
        modelReady = false;
        controller.destroy();
    }

    /**
     * The two zip names come from separate currentTimeMillis reads, so their numbers can differ.
     * The cache directory from DetectConfig is passed to ZipTask as the second argument. If that
     * directory or either path is empty, the method reports error 10020 and nothing is zipped.
     */
    private void packAndUpload() {
        String savePath = FileUtil.getFilePath(System.currentTimeMillis() + ".zip");
        String secondPath = FileUtil.getFilePath(System.currentTimeMillis() + "_.zip");
        String md5 = config.getCacheDir();
        if (TextUtils.isEmpty(md5) || TextUtils.isEmpty(savePath)|| TextUtils.isEmpty(secondPath)) {
            baseCallback.onError(10020);
            return;
        }
        new ZipTask().zipDirectoryAsync(videoPath, md5, savePath, secondPath, this);
    }
}
