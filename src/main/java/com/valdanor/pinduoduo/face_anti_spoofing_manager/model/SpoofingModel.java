/*
 * Operations a model offers its caller, each answering asynchronously through its own callback;
 * BaseModel implements the digest, image and video calls and leaves fetchUrl and setListener to
 * its subclasses.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.model;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.DetectInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlRequest;

public interface SpoofingModel {

    void fetchUrl(String key, UrlCallback callback);

    void setListener(ModelListener listener);

    void requestDigest(DetectInfo detectInfo, DigestCallback callback);

    void uploadImage(UploadUrlRequest requestInfo, UploadCallback callback);

    void uploadVideo(UploadUrlRequest requestInfo, ResultCallback callback);
}
