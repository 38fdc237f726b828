/*
 * Submits a finished capture for verification. submitVerify builds an UploadUrlRequest from
 * session ids, the shared config and the captured image lists. It serialises the extra info and
 * image info as JSON and uploads them, with this object as the callback. onUploaded turns the
 * response into either a ticket or a mapped failure, and onFailed tells preparation errors apart
 * from network errors. The attempt number given to the listener is maxRetry - remainingAttempts +
 * 1.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ImageInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ResultCode;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlRequest;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlResponse;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.UploadCallback;
import com.valdanor.pinduoduo.faceantispoofing.data.FaceAntiSpoofingEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * 结果验证
 */
public class ResultChecker extends PresenterComponent implements UploadCallback {
    private final String imageUrl;
    private final FaceAntiSpoofingEvent imageData;

    public ResultChecker(String imageUrl, FaceAntiSpoofingEvent imageData, PresenterConfig session, ResultCheckerCallback callback) {
        super(session, callback);
        this.imageUrl = imageUrl;
        this.imageData = imageData;
    }

    public void submitVerify() {
        if (listener != null) {
            listener.onDetectEnd();
        }
        Logger2.info(getLogTag(), "upload file success, url is : " + imageUrl);
        UploadUrlRequest body = new UploadUrlRequest();
        body.faceAppId = faceAppId;
        body.lastActionType = super.config.lastLivenessActionType;
        body.livenessVersion = "2";
        body.imageUrl = imageUrl;
        body.ticket = getTicket();

        body.metaId = super.config.metaId;
        // Copied into a new HashMap, so the keys added here do not change the session's own map.
        Map<String, Object> extra = new HashMap<>(super.session.getExtraInfo());
        // Example: 0.3 is sent as min_face_ratio, while 0 or 1 is left out.
        if (super.config.minFaceRatio > 0f && super.config.minFaceRatio < 1f) {
            extra.put("min_face_ratio", super.config.minFaceRatio);
        }
        extra.put("face_detection_model_version", 2);
        body.extraInfoJson = JsonFormatUtils.toJson(extra);
        // image info
        ImageInfo imageInfo = new ImageInfo();
        // Lists are looked up by fixed keys in the qualified and unqualified maps; a missing key
        // leaves that field null.
        imageInfo.flashImageList = imageData.flashImages;
        imageInfo.brightnessList = imageData.qualifiedLists.get("brightness_list");
        imageInfo.occlusionList = imageData.qualifiedLists.get("occlusion_list");
        imageInfo.angleList = imageData.qualifiedLists.get("angle_list");
        imageInfo.unqualifiedBrightnessList = imageData.unqualifiedLists.get("brightness_list");
        imageInfo.unqualifiedOcclusionList = imageData.unqualifiedLists.get("occlusion_list");
        imageInfo.unqualifiedAngleList = imageData.unqualifiedLists.get("angle_list");
        body.imageInfoJson = JsonFormatUtils.toJson(imageInfo);
        faceSdk.uploadImage(body, this);
    }


    @Override
    public void onUploaded(UploadUrlResponse result) {
        // After release no result is delivered, and the listener is not told either.
        if (callback == null) {
            return;
        }
        if (listener != null) {
            // Example: max retry 3 and 2 attempts left give attempt number 2.
            listener.onUploadUrlObtained(result, super.session.getMaxRetry() - super.config.remainingAttempts + 1);
        }
        int code = result.identifyResult;
        String ticket = result.ticket;
        int rejectCode = result.rejectCode;
        Logger2.info(getLogTag(), "upload url success, code is :" + code);
        // Code 1 passes the ticket on; any other code is a rejection and is mapped below.
        if (code == 1) {
            ((ResultCheckerCallback) callback).onTicketReceived(ticket);
        } else {
            Logger2.info(getLogTag(), "detect face fail, reject code is : " + rejectCode);
            int faceError = 20007;
            ResultCode resultCode = ResultCode.DETECT_FAIL;
            // 1001 gives 20002 with REQUEST_TOO_MANY_TIMES; 5001, 5002, 6001 and 6002 give 20010
            // with DETECT_FAIL; 3004 gives 20011 with ID_ERROR; any other code gives 20007 with
            // DETECT_FAIL. onRetryNeeded is called before onVerifyFailed.
            switch (rejectCode) {
                case 1001:
                    faceError = 20002;
                    resultCode = ResultCode.REQUEST_TOO_MANY_TIMES;
                    break;
                case 5001:
                case 5002:
                case 6002:
                case 6001:
                    faceError = 20010;
                    break;
                case 3004:
                    faceError = 20011;
                    resultCode = ResultCode.ID_ERROR;
                    break;
                default:
                    faceError = 20007;
            }
            ((ResultCheckerCallback) callback).onRetryNeeded();
            ((ResultCheckerCallback) callback).onVerifyFailed(faceError, resultCode, result);
        }
    }

    /**
     * The listener is told first, with the same attempt number as onUploaded. Then preparation
     * errors report 20008 with CLIENT_ERROR, and others report 20006 with NETWORK_ERROR.
     */
    @Override
    public void onFailed(boolean isPrepareParamsException) {
        if (listener != null) {
            listener.onVerifyResult(isPrepareParamsException, super.session.getMaxRetry() - super.config.remainingAttempts + 1);
        }
        if (isPrepareParamsException) {
            if (callback != null) {
                callback.onError(20008, ResultCode.CLIENT_ERROR);
            }
        } else {
            Logger2.info(getLogTag(), "upload url fail");
            if (callback != null) {
                callback.onError(20006, ResultCode.NETWORK_ERROR);
            }
        }
    }

    @Override
    protected String getLogTag() {
        return "FaceAntiSpoofing.ResultChecker";
    }

    public interface ResultCheckerCallback extends PresenterCallback {
        void onVerifyFailed(int error, ResultCode result, UploadUrlResponse response);

        void onTicketReceived(String ticket);

        void onRetryNeeded();
    }
}
