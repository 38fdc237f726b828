/*
 * Event callbacks for the face anti-spoofing flow. Five of them carry a step number, two carry a
 * progress or upload index, and three carry an error code. The detection model types arrive in
 * three callbacks: FaceState in onAlmightyResult, and FaceAction in onAlmightyStateChanged and
 * onAlmightyCancelled.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlResponse;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceAction;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceState;

public interface FaceManagerListener {

    void onUploadUrlObtained(UploadUrlResponse response, int step);

    void onAlmightyResult(FaceState result);

    void onAlmightyStateChanged(FaceAction state);

    void onRetry(int step);

    void onErrorCode(int errorCode);

    void onCancel();

    void onVerifyResult(boolean success, int step);

    void onTimeout(int step);

    void onPause();

    void onResume();

    void onReset();


    void onCompleteSuccess();

    void onCompleteFailure();

    void onStart();

    void onFinish();

    void onCameraReady(boolean isSuccess);

    void onDetectStart();

    void onDetectEnd();


    /**
     * Receives the same FaceAction type as onAlmightyStateChanged.
     */
    void onAlmightyCancelled(FaceAction result);

    void onProgressUpdated(int index);

    void onUploadResult(String result, int index);

    void onStepChanged(int step);

    void onResultReceived();

    void onResultFail(int errorCode);

    void onUrlFetched(boolean success);

    void onRecordError(int errorCode);

    void onUserCancel();
}
