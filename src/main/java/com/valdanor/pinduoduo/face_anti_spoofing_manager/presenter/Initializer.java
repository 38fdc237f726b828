/*
 * Takes a session from start to a ready digest. start chooses a path from config.active and
 * algorithmReady: ask for camera permission, open the camera, or request the digest directly.
 * Camera and algorithm events arrive through FaceAntiSpoofingCallback. onCameraReady marks the
 * algorithm ready but fetches the digest only once onStop has set active. A non-null digest
 * updates the shared config, goes to InitializerCallback and starts the countdown; a null one
 * reports GET_DIGEST_INFO_ERROR. Camera-open and model-init errors are posted through
 * TaskScheduler instead of being reported inline.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.Constants.ActionKeys;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.DetectInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.DigestInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ResultCode;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.support.Listener;
import com.valdanor.pinduoduo.faceantispoofing.callback.FaceAntiSpoofingCallback;
import com.valdanor.pinduoduo.faceantispoofing.core.TaskScheduler;

import java.util.HashMap;
import java.util.Map;

/**
 * 真人检测算法控制功能
 */
public class Initializer extends PresenterComponent implements FaceAntiSpoofingCallback {
    /**
     * False on the permission path and true otherwise. It is sent as DetectInfo.verified and gates
     * onDigestInfoObtained.
     */
    private boolean isDetectionStarted;

    public Initializer(PresenterConfig config, InitializerCallback callback) {
        super(config, callback);
    }

    /**
     * Resets the last action type before each run, so ResultChecker never sends the value from a
     * previous digest.
     */
    public void start() {
        config.lastLivenessActionType = -1;
        if (!config.active) {
            isDetectionStarted = false;
            requestPermission();
        } else if (!config.algorithmReady) {
            isDetectionStarted = true;
            initAlgorithm();
        } else {
            isDetectionStarted = true;
            fetchDigestInfo();
        }
    }

    /**
     * A denial reaches onStop and reports CAMERA_PERMISSION_FAIL; a grant continues in
     * onPermissionGranted.
     */
    private void requestPermission() {
        super.config.detector.requestCameraPermission(new Listener() {
            @Override
            public void onStart() {
                onPermissionGranted();
            }

            @Override
            public void onStop() {
                // 权限申请失败
                if (callback != null) {
                    callback.onStatus(ResultCode.CAMERA_PERMISSION_FAIL);
                }
            }
        });
    }

    /**
     * An empty faceAppId stops here with SYSTEM_ERROR, and the camera is not opened. The real-name
     * listener is registered only when video is enabled.
     */
    private void onPermissionGranted() {
        Logger2.info(getLogTag(), "permission granted");
        if (TextUtils.isEmpty(faceAppId)) {
            Logger2.info(getLogTag(), "[requestPermissionSuccess] face app id is empty");
            if (callback != null) {
                callback.onStatus(ResultCode.SYSTEM_ERROR);
            }
        } else {
            super.config.detector.onPermissionGranted();
            initAlgorithm();
            if (super.session.isEnableVideo()) {
                faceSdk.setListener(this::applyPersonName);
            }
        }
    }

    private void applyPersonName(String name) {
        super.config.detector.onRealNameObtained(name);
    }

    /**
     * After release the callback is null, so the camera is not opened.
     */
    private void initAlgorithm() {
        if (callback == null) return;
        algorithm.openCamera();
    }

    /**
     * Setting active here is what lets a later onCameraReady request the digest.
     */
    @Override
    public void onStop() {
        config.active = true;
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Every warning code goes to the listener and then posts a CAMERA_OPEN_FAIL error.
     */
    @Override
    public void onWarning(int code) {
        if (listener != null) {
            listener.onErrorCode(code);
        }
        TaskScheduler.post("FaceAntiSpoofing.Initializer#onCameraOpenFail", this::onCameraOpenFailed);
    }

    private void onCameraOpenFailed() {
        if (callback != null) {
            callback.onError(20013, ResultCode.CAMERA_OPEN_FAIL);
        }
    }

    @Override
    public void onStart() {
        Logger2.info(getLogTag(), "[onModelDownload]");
    }

    /**
     * The listener's onStart fires only on the first readiness. Later calls just refetch the
     * digest while the flow is active.
     */
    @Override
    public void onCameraReady() {
        if (!config.algorithmReady) {
            if (listener != null) {
                listener.onStart();
            }
            config.algorithmReady = true;
        }
        if (config.active) {
            fetchDigestInfo();
        } else {
            Logger2.info(getLogTag(), "[onFaceAlgorithmReady] fragment is not active");
        }
    }

    /**
     * Passes the image and code to the listener, then posts MODEL_INIT_ERROR.
     */
    @Override
    public void onImageSaved(String image, int code) {
        if (listener != null) {
            listener.onUploadResult(image, code);
        }
        TaskScheduler.post("FaceAntiSpoofing.Initializer#onFaceAlgorithmFail", this::reportModelInitError);
    }

    private void reportModelInitError() {
        if (callback != null) {
            callback.onError(20001, ResultCode.MODEL_INIT_ERROR);
        }
    }


    /**
     * The ticket comes from the session's extra info, or is empty. The extra JSON always carries
     * model version 2, and the response goes to handleDigestInfo.
     */
    private void fetchDigestInfo() {
        if (isDetectionStarted) super.config.detector.onDigestInfoObtained();
        DetectInfo detectInfo = new DetectInfo();
        detectInfo.ticket = getTicket();
        detectInfo.faceAppId = session.getBizId();
        detectInfo.verified = isDetectionStarted;
        Map<String, Object> digestBody = new HashMap<>();
        digestBody.put("face_detection_model_version", 2);
        detectInfo.extraInfoJson = JsonFormatUtils.toJson(digestBody);
        faceSdk.requestDigest(detectInfo, this::handleDigestInfo);
    }

    /**
     * The result is applied only while a callback exists. livenessType 3 selects the interactive
     * mode for both onDigestReady and the countdown. A person name is shown only when it is
     * non-empty and video is enabled.
     */
    private void handleDigestInfo(DigestInfo digestInfo) {
        if (digestInfo != null) {
            Logger2.info(getLogTag(), "[requestDigestInfo] get digest success");
            if (callback != null) {
                config.lastLivenessActionType = digestInfo.getLastLivenessActionType();
                config.minFaceRatio = digestInfo.suggestMinFaceRatio;
                if (digestInfo.livenessType == 3) {
                    ((InitializerCallback) callback).onDigestReady(digestInfo, true);
                    config.detector.startCountDown(true);
                } else {
                    ((InitializerCallback) callback).onDigestReady(digestInfo, false);
                    config.detector.startCountDown(false);
                }
                config.detector.showPrompt(ActionKeys.DEFAULT_PROMPT);
                if (!TextUtils.isEmpty(digestInfo.personName) && super.session.isEnableVideo()) {
                    super.config.detector.onRealNameObtained(digestInfo.personName);
                }
            }
        } else {
            // 联系后端获取digest失败
            Logger2.info(getLogTag(), "[requestDigestInfo] get digest info exception");
            if (listener != null) {
                listener.onFinish();
            }
            if (callback != null) {
                callback.onStatus(ResultCode.GET_DIGEST_INFO_ERROR);
            }
        }
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    protected String getLogTag() {
        return "FaceAntiSpoofing.Initializer";
    }

    public interface InitializerCallback extends PresenterCallback {
        void onDigestReady(DigestInfo digest, boolean interact);
    }
}
