/*
 * BaseModel subclass that supplies this app's sign-info, identify and video-record endpoints on
 * the host from HostConfig. It uploads a packaged file through GalerieService and returns the
 * resulting URL, and it passes the image, digest and video parameter sets through unchanged. The
 * default constructor sends requests with FaceNetworkClient, while the other constructor takes any
 * Sender. fetchUrl reads the user ID at call time, so the upload bucket follows the login state at
 * the moment of each call.
 */
package com.melnodex.tuanzhang.face_anti_spoofing;

import android.text.TextUtils;

import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.common.upload.task2.UploadListener;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.DetectInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlRequest;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.BaseModel;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.ModelListener;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.UrlCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.network.Params;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.network.Sender;
import com.valdanor.pinduoduo.faceantispoofing.core.FileUtil;

public class FaceAuthService extends BaseModel {

    public FaceAuthService() {
        // Uses the OkHttp-backed FaceNetworkClient as the Sender.
        this(new FaceNetworkClient());
    }

    public FaceAuthService(Sender sender) {
        super(sender);
    }

    @Override
    public void setListener(ModelListener modelListener) {

    }

    @Override
    protected String getDigestUrl() {
        // Each endpoint is rebuilt from HostConfig on every call, so a host change applies to the
        // next request.
        return HostConfig.getInstance().getPortolaHost() + "/face_auth/sign_info";
    }

    @Override
    protected String getUploadUrl() {
        return HostConfig.getInstance().getPortolaHost() + "/face_auth/identify";
    }

    @Override
    protected String getVideoUrl() {
        return HostConfig.getInstance().getPortolaHost() + "/face_auth/video/record";
    }

    @Override
    public void fetchUrl(String path, final UrlCallback callback) {
        String userID = PddApp.getInstance().getUserId();

        String tag;
        // TextUtils.isEmpty treats null and an empty user ID alike, and both pick the logged-out
        // bucket tag; any other ID picks the other tag.
        if (TextUtils.isEmpty(userID)){
            tag = "los-face-unlogin-input-tag";
        } else {
            tag = "northstar-tag";
        }

        // The file is declared as a zip and sent with the user ID and with authentication
        // required; the whole request is built before any upload starts.
        FileUploadRequest request = FileUploadRequest.Builder
                .newBuilder()
                .setFilePath(path)
                .setBucketTag(tag)
                .setContentType("application/zip")
                .setUserId(userID).setAuthRequired(true)
                .setCallback(new UploadListener() {
                    @Override
                    public void onStart(FileUploadRequest request) {
                        Logger2.info("DDTZ.FaceModel", "cdn onStart: " + request);
                    }

                    @Override
                    public void onFinish(int failCode, String msg, FileUploadRequest request, String url) {
                        Logger2.info("DDTZ.FaceModel", "cdn onFinish response url: " + url);
                        // Hands the uploaded file's URL back through the UrlCallback, before the
                        // local file is removed.
                        callback.onUrl(url);

                        // the local file is no longer needed once the upload has finished
                        FileUtil.removeFile(request.getFilePath());
                    }

                    @Override
                    public void onProgress(long current, long total, FileUploadRequest request) {

                    }
                }).build();
        // The upload runs asynchronously, so fetchUrl returns at once and the URL arrives later in
        // onFinish.
        GalerieService.getInstance().asyncUpload(request);
    }

    @Override
    protected Params fillImageParams(Params params, UploadUrlRequest request) {
        // Returned as given, adding no fields; the digest and video variants below do the same.
        return params;
    }

    @Override
    protected Params fillDigestParams(Params params, DetectInfo detectInfo) {
        return params;
    }

    @Override
    protected Params fillVideoParams(Params params, UploadUrlRequest request) {
        return params;
    }

    @Override
    protected String getEnvelopeKey() {
        return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnOgJ8OCXY0zpQH9rIlGF1Gj48+8ypbs/XHVjkVKA6VosOWOJgcDIclT4Mh7t06ZHSXwaNDfCm/LZel4exZAm9yarRBzSOUcmtoL678s1ysU86KCBzCt33g/8RLDL6kuglBrdxiwTnkqUJP+zRtOyKS/W525FyXbvSUoX7fLHBOQIDAQAB";
    }

    @Override
    protected String getSign() {
        return "YOUR_FAS_SIGN_KEY";
    }
}
