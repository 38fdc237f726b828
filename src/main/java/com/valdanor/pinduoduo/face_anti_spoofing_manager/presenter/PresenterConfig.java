/*
 * Shared state for one session: references fixed at construction, plus counters and flags that all
 * components read and write. remainingAttempts starts at the session's max retry, and
 * remainingTimeouts starts at its action count. Detector lowers both on each failure and refills
 * the timeouts when readiness changes.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.FaceManagerListener;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.FaceUiCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.Config;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.SpoofingModel;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.support.ProviderHolder;
import com.valdanor.pinduoduo.faceantispoofing.FaceAntiSpoofingBaseSDK;

/**
 * 运行时状态
 */
public class PresenterConfig {
    // 由外部设置的配置
    public final Config camera;
    public final String faceAppId;
    public final FaceAntiSpoofingBaseSDK algorithm;
    public FaceUiCallback detector;
    public FaceManagerListener listener;
    /**
     * Resolved through ProviderHolder when the field is initialised, before the constructor body
     * runs.
     */
    public final SpoofingModel options = ProviderHolder.getProvider().getService();
    public int remainingAttempts;
    public int remainingTimeouts;
    /**
     * -1 means no action type is known yet. Initializer resets it to -1 on every start.
     */
    public int lastLivenessActionType = -1;
    /**
     * ResultChecker sends this value only when it lies strictly between 0 and 1, so the default 0
     * is never sent.
     */
    public float minFaceRatio = 0;
    public String metaId;
    /**
     * flashRequested is the caller's request. flashEnabled is what Detector actually chose,
     * including forced flash on a last attempt.
     */
    public boolean flashRequested;
    public boolean flashEnabled;
    // 运行时状态
    public boolean algorithmReady;
    public boolean active;

    public PresenterConfig(FaceAntiSpoofingBaseSDK algorithm, FaceUiCallback detector, FaceManagerListener listener, Config camera) {
        this.camera = camera;
        faceAppId = camera.getBizId();
        remainingAttempts = camera.getMaxRetry();
        remainingTimeouts = camera.getActionCount();
        this.algorithm = algorithm;
        this.detector = detector;
        this.listener = listener;
    }

}
