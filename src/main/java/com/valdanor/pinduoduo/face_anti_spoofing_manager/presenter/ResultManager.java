/*
 * Turns the liveness engine's final event into either an uploaded result or an error for the
 * presenter callback. onStatus keeps the event and asks faceSdk for a URL. onUrl then hands the
 * URL with that stored event to the UrlListener, or posts a network error when the URL is empty.
 * onError maps the raw engine code to a ResultCode and posts it through TaskScheduler.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ResultCode;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.UrlCallback;
import com.valdanor.pinduoduo.faceantispoofing.callback.FaceAntiSpoofingCallback;
import com.valdanor.pinduoduo.faceantispoofing.data.FaceAntiSpoofingEvent;
import com.valdanor.pinduoduo.faceantispoofing.core.TaskScheduler;

public class ResultManager extends PresenterComponent implements UrlCallback, FaceAntiSpoofingCallback {

    /**
     * Set in onStatus and read in onUrl, so onStatus must run first for onUploaded to receive the
     * matching event.
     */
    private FaceAntiSpoofingEvent result;

    public ResultManager(PresenterConfig config, UrlListener callback) {
        super(config, callback);
    }

    @Override
    protected String getLogTag() {
        return "FaceAntiSpoofing.ResultManger";
    }

    @Override
    public void onStatus(FaceAntiSpoofingEvent result) {
        if (listener != null) {
            listener.onResultReceived();
        }
        this.result = result;
        // A null event url becomes an empty string, and this object is the callback, so faceSdk's
        // answer arrives in onUrl.
        faceSdk.fetchUrl(result.url != null ? result.url : "", this);
    }

    @Override
    public void onError(final int errorCode) {
        final ResultCode errorResult = findErrorCode(errorCode);
        if (listener != null) {
            listener.onResultFail(errorCode);
        }
        // Delivery is posted to TaskScheduler rather than made inline, while the listener above is
        // told at once.
        TaskScheduler.post("FaceAntiSpoofing.ResultManger#onResultFail", () -> notifyResult(errorResult));
    }

    private void notifyResult(ResultCode result) {
        if (callback != null) {
            if (result != null) {
                callback.onStatus(result);
            } else {
                callback.onError(20008, ResultCode.CLIENT_ERROR);
            }
        }
    }

    /**
     * Linear scan over ResultCode.values(). A code matching no constant returns null, which
     * notifyResult turns into error 20008 with CLIENT_ERROR.
     */
    private ResultCode findErrorCode(int errorCode) {
        for (ResultCode code : ResultCode.values()) {
            if (errorCode == code.getCode()) {
                return code;
            }
        }
        return null;
    }

    @Override
    public void onUrl(String url) {
        if (listener != null) {
            listener.onUrlFetched(!TextUtils.isEmpty(url));
        }
        if (!TextUtils.isEmpty(url)) {
            Logger2.info("FaceAntiSpoofing.ResultManger", "upload file success, url is : " + url);
            if (callback != null) {
                ((UrlListener) callback).onUploaded(url, result);
            }
        } else {
            Logger2.info("FaceAntiSpoofing.ResultManger", "upload file to request url fail!");
            TaskScheduler.post("FaceAntiSpoofing.ResultManger#onUrl", this::notifyNetworkError);
        }
    }

    private void notifyNetworkError() {
        if (callback != null) {
            callback.onError(20006, ResultCode.NETWORK_ERROR);
        }
    }


    public interface UrlListener extends PresenterCallback {

        /**
         * url 获取成功后回调
         *
         * @param url    获取到的 url
         * @param result 对应的结果
         */
        void onUploaded(String url, FaceAntiSpoofingEvent result);
    }
}
