/*
 * Base class for the presenter components. The constructor copies shared references out of one
 * PresenterConfig, so components built on the same config share its counters and flags. release
 * detaches the callback and listener; subclasses check for null before calling them and so skip
 * them after release.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.FaceManagerListener;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.Config;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ResultCode;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.SpoofingModel;
import com.valdanor.pinduoduo.faceantispoofing.FaceAntiSpoofingBaseSDK;

import java.util.Map;

/**
 * 各功能组件的基类
 */
public abstract class PresenterComponent {
    protected PresenterCallback callback;
    protected final PresenterConfig config;
    protected final Config session;
    protected final SpoofingModel faceSdk;
    protected final FaceAntiSpoofingBaseSDK algorithm;
    protected FaceManagerListener listener;
    protected final String faceAppId;

    /**
     * getLogTag runs here before any subclass field is set. The overrides return constants, so the
     * tag is still correct.
     */
    public PresenterComponent(PresenterConfig session, PresenterCallback callback) {
        Logger2.info(getLogTag(), "[construct]");
        this.config = session;
        this.callback = callback;
        this.faceSdk = session.options;
        this.session = session.camera;
        this.faceAppId = session.faceAppId;
        this.algorithm = session.algorithm;
        this.listener = session.listener;
    }

    /**
     * Returns an empty string when the ticket key is missing or holds an empty value. The
     * extra-info map must not be null.
     */
    protected String getTicket() {
        Map<String, String> ext = session.getExtraInfo();
        if (ext.containsKey("ticket") && !TextUtils.isEmpty(ext.get("ticket"))) {
            return ext.get("ticket");
        }
        return "";
    }

    /**
     * Subclasses that override this call it first, so both references are cleared before any extra
     * cleanup.
     */
    public void release() {
        Logger2.info(getLogTag(), "[release]");
        callback = null;
        listener = null;
    }

    protected String getLogTag() {
        return "FaceAntiSpoofing.PresenterComponent";
    }

    /**
     * Errors carry an int reason code together with a ResultCode; statuses carry only a
     * ResultCode.
     */
    public interface PresenterCallback {
        void onError(int reason, ResultCode resultCode);

        void onStatus(ResultCode resultCode);
    }

}
