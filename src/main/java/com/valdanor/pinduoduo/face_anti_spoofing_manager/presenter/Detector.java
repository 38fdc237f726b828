/*
 * Drives one liveness run. startDetection checks the digest, builds an ActionParam with signed
 * salts and flash settings, and starts the algorithm. The algorithm then reports back through the
 * FaceStateCallback methods here. Actions and states are mapped to prompt ids through
 * LivenessCodeMap and shown on config.detector. Failures lower the retry and timeout counters
 * shared in PresenterConfig and report an error code. Flash callbacks go to a FlashDetector that
 * is created on the first onDetectionInfo and dropped on cancel or release.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.Constants.ActionKeys;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.LivenessCodeMap;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.DigestInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ResultCode;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.storage.RequestSigner;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceAction;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceState;
import com.valdanor.pinduoduo.faceantispoofing.callback.FaceStateCallback;
import com.valdanor.pinduoduo.faceantispoofing.data.ActionParam;
import com.valdanor.pinduoduo.faceantispoofing.config.FlashConfig;

/**
 * 真人检测算法控制功能
 */
public class Detector extends PresenterComponent implements FaceStateCallback {
    /**
     * Passed to FlashDetector.cancelFlash on release, so it decides whether the background and
     * progress are reset at that point.
     */
    public boolean enabled = true;
    private final DigestInfo digestInfo;
    private final boolean detectOnly;
    /**
     * Round counter given to the listener. It is raised in onAnalysisEnd only when a listener
     * exists, and in onCancelled only while a flash detector is active.
     */
    private int flashIndex;

    /**
     * Null until the first onDetectionInfo after construction or after a cancel, so each flash
     * round after a cancel gets a fresh instance.
     */
    private FlashDetector flashDetector;

    public Detector(DigestInfo digestInfo, boolean detectOnly, PresenterConfig session, DetectorCallback callback) {
        super(session, callback);
        this.digestInfo = digestInfo;
        this.detectOnly = detectOnly;
    }

    /**
     * 开始真人检测
     */
    public void startDetection() {
        // When the digest is invalid, the listener is reset, SYSTEM_ERROR is reported and the
        // algorithm is never started.
        if (!digestInfo.checkValid()) {
            Logger2.error(getLogTag(), "[startFaceAntiSpoofing] digest info not valid");
            if (listener != null) {
                listener.onReset();
            }
            if (callback != null) {
                callback.onStatus(ResultCode.SYSTEM_ERROR);
            }
            return;
        }

        ActionParam param = new ActionParam();
        // Each salt goes through its own RequestSigner variant: prefix for image, both parts for
        // zip and suffix for video.
        param.setImageSalt(RequestSigner.signWithPrefix(digestInfo.imageSalt));
        param.setZipSalt(RequestSigner.signWithBothParts(digestInfo.zipSalt));
        param.setVideoSalt(RequestSigner.signWithSuffix(digestInfo.videoSalt));
        boolean enableFlash;
        // Example: when skip-liveness is on and only one attempt is left (remainingAttempts 1,
        // remainingTimeouts 3), flashOnly is true and flash is enabled even if flashRequested is
        // false.
        boolean flashOnly = config.camera.isSkipLiveness() && (config.remainingAttempts == 1 || config.remainingTimeouts == 1);
        enableFlash = config.flashRequested || flashOnly;
        // Stored in the shared config so that other components holding the same PresenterConfig
        // see whether this run uses flash.
        config.flashEnabled = enableFlash;
        param.setFlashEnabled(enableFlash);
        param.setDetectOnly(detectOnly);
        param.setFasTypes(digestInfo.getFasTypes());
        // 设置采集人脸时允许的最小人脸比例
        param.setMinFaceRatio(digestInfo.suggestMinFaceRatio);
        // 设置闪光参数
        param.setFlashConfig(new FlashConfig(1, digestInfo.livenessColorList != null ? digestInfo.livenessColorList.size() : 0,
            digestInfo.livenessColorList));
        // The result of algorithm.startDetection is only logged, and a failed start is not
        // reported to the callback.
        Logger2.info(getLogTag(), "start face anti spoofing result: " + algorithm.startDetection(param));
    }

    /**
     * Only pauses the listener; the action type is not used.
     */
    @Override
    public void onFaceType(FaceAction type) {
        if (listener != null) {
            listener.onPause();
        }
    }

    /**
     * Shows the prompt for the new action before telling the listener about the change.
     */
    @Override
    public void onTypeChanged(FaceAction type) {
        config.detector.showPrompt(mapActionType(type));

        if (listener != null) {
            listener.onAlmightyStateChanged(type);
        }
    }

    @Override
    public void onStarted(FaceAction type) {
        if (listener != null) {
            listener.onResume();
        }
        Logger2.info(getLogTag(), "type: " + type + " is successfully detected");
    }

    /**
     * A successful action shows the prompt mapped from its type, the same way a type change does.
     */
    @Override
    public void onSuccess(FaceAction type) {
        config.detector.showPrompt(mapActionType(type));
    }

    /**
     * Falls back to DEFAULT_PROMPT for a null type or one missing from livenessActionCodes, so
     * showPrompt always gets a valid id.
     */
    private int mapActionType(FaceAction type) {
        if (type == null) {
            Logger2.error(getLogTag(), "type null");
            return ActionKeys.DEFAULT_PROMPT;
        }

        Integer resId = LivenessCodeMap.livenessActionCodes.get(type);
        if (resId == null) {
            Logger2.error(getLogTag(), "illegal type");
            return ActionKeys.DEFAULT_PROMPT;
        }

        return resId;
    }

    @Override
    public void onAnalysisStart() {
        config.detector.showPrompt(ActionKeys.DEFAULT_PROMPT);
    }

    /**
     * The timeout budget is refilled from the session's action count on every call, whether ready
     * is true or false. Only a false value triggers onRestart and onFasComplete. The cast holds
     * because the constructor accepts only a DetectorCallback.
     */
    @Override
    public void onReadyChanged(boolean ready) {
        if (listener != null) {
            listener.onDetectStart();
        }
        // 重置剩余超时次数
        config.remainingTimeouts = super.session.getActionCount();
        if (callback != null && !ready) {
            ((DetectorCallback) callback).onRestart();
            config.detector.onFasComplete();
        }
    }

    /**
     * Both counters drop by one. Example: attempts 2 and timeouts 1 become 1 and 0, so the
     * timeout-limit error is sent; with 3 and 2 they become 2 and 1, so USER_BACK is sent.
     */
    @Override
    public void onFailure(FaceAction type) {
        config.remainingTimeouts--;
        config.remainingAttempts--;

        if (callback != null) {
            if (config.remainingAttempts <= 0 || config.remainingTimeouts <= 0) {
                callback.onError(20004,
                    ResultCode.FACE_ANTI_SPOOFING_TIME_OUT_LIMIT);
            } else {
                callback.onError(20003, ResultCode.USER_BACK);
            }
        }
        if (listener != null) {
            listener.onAlmightyCancelled(type);
        }
    }

    /**
     * States missing from faceStateCodes are only logged, and the listener is not notified of
     * them.
     */
    @Override
    public void onStatus(FaceState status) {
        Integer resId = LivenessCodeMap.faceStateCodes.get(status);
        if (resId != null) {
            config.detector.showPrompt(resId);
            if (listener != null) {
                listener.onAlmightyResult(status);
            }
        } else {
            Logger2.info(getLogTag(), "illegal state: " + status);
        }
    }

    /**
     * Once released, the callback is null and flash info is ignored, so no FlashDetector is
     * created after release. The listener sees flashIndex before the info is forwarded.
     */
    @Override
    public void onDetectionInfo(int index, int total, String color, float intensity) {
        if (callback == null) {
            return;
        }
        if (listener != null) {
            listener.onProgressUpdated(flashIndex);
        }
        if (flashDetector == null) {
            flashDetector = new FlashDetector(config, (DetectorCallback) callback);
        }
        flashDetector.onDetectionInfo(index, total, color, intensity);
    }

    /**
     * The flash detector is kept here, not cleared, so its delayed reset still runs.
     */
    @Override
    public void onAnalysisEnd() {
        if (listener != null) {
            listener.onTimeout(++flashIndex);
        }
        if (flashDetector != null) {
            flashDetector.onAnalysisEnd();
        }
    }

    /**
     * Does nothing when no flash is active. Otherwise the detector resets the screen, releases
     * itself, and is dropped so the next flash info builds a new one.
     */
    @Override
    public void onCancelled() {
        if (flashDetector != null) {
            flashIndex++;
            flashDetector.onCancelled();
            flashDetector = null;
        }
    }

    /**
     * The base release clears the callback and listener first, so onDetectionInfo ignores any
     * later flash info.
     */
    @Override
    public void release() {
        super.release();
        if (flashDetector != null) {
            flashDetector.cancelFlash(enabled);
            flashDetector = null;
        }
    }

    @Override
    protected String getLogTag() {
        return "FaceAntiSpoofing.Detector";
    }

    /**
     * Adds onRestart, which onReadyChanged and FlashDetector.onAnalysisEnd call to restart the
     * flow.
     */
    public interface DetectorCallback extends PresenterCallback {
        void onRestart();
    }
}
