/*
 * Outcome of uploadImage: the parsed response, or a failure with a serverError flag.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.model;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlResponse;

public interface UploadCallback {

    void onUploaded(UploadUrlResponse uploadUrlResponse);

    void onFailed(boolean serverError);

}
