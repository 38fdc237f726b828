/*
 * Implements the three network calls of SpoofingModel (digest request, image upload and video
 * upload) on one pattern. Each call makes a fresh 16-character session key and builds base Params.
 * A subclass fill hook then adds its own fields, encryptRequest encrypts everything into the
 * request, and the request goes to the Sender. The request's BizCallback decrypts the reply with
 * that same key in extractResult before BizCallback parses it into the typed result, so the key
 * must stay captured by the callback of the request that used it. Subclasses supply URLs, sign,
 * envelope key and extra fields, and they implement fetchUrl and setListener.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.model;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.http.entity.HttpError;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.network.BizCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.network.Params;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.network.Request;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.network.Sender;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.DetectInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.DigestInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.Encrypt;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlRequest;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlResponse;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.storage.RandomUtil;
import com.valdanor.pinduoduo.faceantispoofing.core.CipherUtil;

import org.json.JSONObject;

public abstract class BaseModel implements SpoofingModel {

    private static final String TAG = "FaceAntiSpoofing.BaseModel";
    /**
     * Transport shared by all three calls; protected, so subclasses can send requests of their own
     * through it.
     */
    protected Sender sender;

    public BaseModel(Sender sender) {
        this.sender = sender;
    }

    @Override
    public final void requestDigest(DetectInfo detectInfo, DigestCallback callback) {
        // One key per call: it encrypts this call's params and, captured by extractResult below,
        // decrypts only this call's reply.
        String key = RandomUtil.randomString(16);
        // Base fields; because Params is a map, fillDigestParams can add to or overwrite any of
        // them before encryption.
        Params params = new Params().put("ticket", detectInfo.ticket).put("face_app_id", detectInfo.faceAppId).put("extra_info_json", detectInfo.extraInfoJson);
        Request request = new Request().usePost().setUrl(getDigestUrl())
                .setCallback(new BizCallback<DigestInfo>() {
                    @Override
                    public void onError(int code, HttpError error) {
                        Logger2.error(TAG, "code: " + code);
                        // Any failure reaches the caller as a null DigestInfo, so callers must
                        // null-check instead of expecting a separate error method.
                        callback.onDigestInfo(null);
                    }

                    @Override
                    public void onSuccess(int code, DigestInfo obj) {
                        Logger2.info(TAG, "code: " + code);
                        callback.onDigestInfo(obj);
                    }

                    @Override
                    public String extractResult(String result) {
                        // BizCallback hands over the raw "result" string; decrypting it here is
                        // what lets parseBody read a DigestInfo from the encrypted reply.
                        return decryptResponse(result, key);
                    }
                });
        // The subclass hook runs before encryption, so the fields it adds end up inside the
        // encrypted content.
        sender.send(encryptRequest(request, fillDigestParams(params, detectInfo), key));
    }

    @Override
    public final void uploadImage(UploadUrlRequest requestInfo, UploadCallback callback) {
        String key = RandomUtil.randomString(16);
        Params params = new Params().put("face_app_id", requestInfo.faceAppId).put("image_url", requestInfo.imageUrl).put("liveness_action_type", requestInfo.lastActionType)
                .put("liveness_version", requestInfo.livenessVersion).put("extra_info_json", requestInfo.extraInfoJson).put("ticket", requestInfo.ticket).put("meta_id", requestInfo.metaId);
        // Sent only when non-empty; TextUtils.isEmpty treats null and "" the same.
        if(!TextUtils.isEmpty(requestInfo.imageInfoJson)) {
            params.put("image_info_json", requestInfo.imageInfoJson);
        }
        Request request = new Request().usePost().setUrl(getUploadUrl())
                .setCallback(new BizCallback<UploadUrlResponse>() {
                    @Override
                    public void onError(int code, HttpError error) {
                        Logger2.error(TAG, "response error code: " + code);
                        // The first argument is the id BizCallback received in onResponse, not an
                        // HTTP status, so serverError is true for any non-zero id.
                        callback.onFailed(code != 0);
                    }

                    @Override
                    public void onSuccess(int code, UploadUrlResponse urlResponse) {
                        if (null != urlResponse) {
                            callback.onUploaded(urlResponse);
                        } else {
                            Logger2.info(TAG, "request error");
                            callback.onFailed(true);
                        }
                    }

                    @Override
                    public String extractResult(String result) {
                        return decryptResponse(result, key);
                    }
                });
        sender.send(encryptRequest(request, fillImageParams(params, requestInfo), key));
    }

    @Override
    public final void uploadVideo(UploadUrlRequest requestInfo, ResultCallback callback) {
        String videoUrl = getVideoUrl();
        // The URL is checked before any key or params are made; with an empty URL the method logs
        // and returns without sending anything.
        if (TextUtils.isEmpty(videoUrl)) {
            Logger2.error(TAG, "request video url is empty");
            return;
        }
        String key = RandomUtil.randomString(16);
        Params params = new Params().put("face_app_id", requestInfo.faceAppId).put("video_url", requestInfo.videoUrl)
                .put("liveness_action_type", requestInfo.lastActionType)
                .put("liveness_version", requestInfo.livenessVersion)
                .put("extra_info_json", requestInfo.extraInfoJson)
                .put("ticket", requestInfo.ticket).put("meta_id", requestInfo.metaId);
        // Added only when non-null, unlike the fields above, which are put into the map even when
        // their values are null.
        if(requestInfo.identifyResult != null) {
            params.put("identify_result", requestInfo.identifyResult);
        }
        Request request = new Request().usePost().setUrl(videoUrl)
                .setCallback(new BizCallback<UploadUrlResponse>() {
                    @Override
                    public void onError(int code, HttpError error) {
                        Logger2.error(TAG, "response error code: " + code);
                        // Transport errors and a missing body both collapse to onResult(false), so
                        // the caller gets no error code.
                        callback.onResult(false);
                    }

                    @Override
                    public void onSuccess(int code, UploadUrlResponse urlResponse) {
                        if (null != urlResponse) {
                            Logger2.info(TAG, "request success, code is : " + urlResponse.identifyResult);
                            callback.onResult(true);
                        } else {
                            callback.onResult(false);
                            Logger2.info(TAG, "request error");
                        }
                    }

                    @Override
                    public String extractResult(String result) {
                        return decryptResponse(result, key);
                    }
                });
        sender.send(encryptRequest(request, fillVideoParams(params, requestInfo), key));
    }

    /**
     * Encrypts the params with the session key and wraps them, together with the
     * envelope-encrypted key, into the request payload.
     */
    protected Request encryptRequest(Request request, Params params, String key) {
        // Only whether the key is empty is logged, never the key itself.
        Logger2.info(TAG, "cipher key is empty: " + TextUtils.isEmpty(key));
        if (TextUtils.isEmpty(key)) {
            return request;
        }
        // The whole map, req_id included, is serialized to JSON and then encrypted to hex with the
        // session key.
        String bizContent = CipherUtil.encryptToHex(params.toString(), key);
        // An empty result means encryption failed; the subclass is told through onEncryptFailed
        // and the request is returned with no key payload set.
        if (TextUtils.isEmpty(bizContent)) {
            Logger2.error(TAG, "encrypt request fail");
            onEncryptFailed();
            return request;
        }
        Encrypt encrypt = new Encrypt();
        encrypt.bizContent = bizContent;
        // The session key travels inside the envelope, encrypted with the subclass's envelope key.
        encrypt.envlp = CipherUtil.encryptToHex(key, getEnvelopeKey());
        encrypt.random = RandomUtil.randomNumber(10);
        encrypt.timestamp = System.currentTimeMillis();
        // Random value, timestamp and sign are all taken fresh on every call, so no two envelopes
        // are built from stored values.
        encrypt.setSign(getSign());
        // The serialized envelope is stored in the request's key field, not its body.
        return request.setKey(JsonFormatUtils.toJson(encrypt));
    }

    /**
     * Decrypts the response's biz content with the session key and returns its "result" field,
     * or an empty string on any failure.
     */
    protected String decryptResponse(String body, String key) {
        Encrypt encrypt = null;
        try {
            // A body that is not valid JSON for Encrypt leaves encrypt null, which skips
            // decryption and gives "".
            encrypt = JsonFormatUtils.getGson().fromJson(body, Encrypt.class);
        } catch (Exception e) {
            Logger2.error(TAG, "decrypt response error");
        }
        String result = "";
        String decrypted = "";
        // The result stays "" if the body does not parse, the key is empty, decryption gives
        // nothing, or the decrypted text lacks valid JSON; BizCallback then skips parseBody and
        // reports an error.
        if (encrypt != null && !TextUtils.isEmpty(key)) {
            decrypted = CipherUtil.decryptToString(encrypt.bizContent, key);
        }
        try {
            if (!TextUtils.isEmpty(decrypted)) {
                result = new JSONObject(decrypted).optString("result");
            }
        } catch (Exception e) {
            Logger2.error(TAG, "decrypt response fail, exception : " + e);
        }
        return result;
    }

    protected abstract String getDigestUrl();

    /**
     * Called once for each failed encryption in encryptRequest; overriding it is optional.
     */
    protected void onEncryptFailed() {
        // default is empty
    }

    /**
     * Fill hooks get the prebuilt Params and return what is encrypted; returning a new instance
     * drops the base fields.
     */
    protected abstract Params fillImageParams(Params params, UploadUrlRequest requestInfo);

    protected abstract Params fillDigestParams(Params params, DetectInfo detectInfo);

    protected abstract String getUploadUrl();

    protected abstract Params fillVideoParams(Params params, UploadUrlRequest requestInfo);

    protected abstract String getVideoUrl();

    /**
     * Read on every encryptRequest call, so the sign may differ from one request to the next.
     */
    protected abstract String getSign();

    /**
     * Used only to encrypt the session key in encryptRequest.
     */
    protected abstract String getEnvelopeKey();
}
