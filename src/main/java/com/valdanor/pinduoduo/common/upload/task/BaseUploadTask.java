/*
 * Runs the request-level steps of an upload for a subclass that picks the upload kind in
 * initUploadType: pre-checks, fetching a signature and an endpoint, quick upload, a one-shot
 * multipart post, and the multi-part flow of init, part posts and a complete call. Most steps
 * return a Pair of a result string (or a success flag) and an UploadErrorEntity whose code, HTTP
 * code, link URL and host-replacement flag describe a failure. State is shared through the request
 * object: the in-flight call is registered on it and released afterwards, and it carries
 * signatures, the multipart sign, part progress and break-point info. initSplitUpload must come
 * first in the multi-part flow because it stores the multipart sign and then itself calls
 * uploadParts or startPipelineUpload, and uploadParts ends in completeSplitUpload. Start, progress
 * and finish callbacks reach the request's listener, and finishTask reports at most once per
 * request.
 */
package com.valdanor.pinduoduo.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.common.upload.checksum.AbnormalUploadReporter;
import com.valdanor.pinduoduo.common.upload.checksum.IpControl;
import com.valdanor.pinduoduo.common.upload.checksum.MediaTypeHelper;
import com.valdanor.pinduoduo.common.upload.checksum.UploadBreakPointHelper;
import com.valdanor.pinduoduo.common.upload.checksum.UploadReqUtils;
import com.valdanor.pinduoduo.common.upload.checksum.UploadUrlBuilder;
import com.valdanor.pinduoduo.common.upload.config.GalerieThreadManager;
import com.valdanor.pinduoduo.common.upload.config.ParallelUploadManager;
import com.valdanor.pinduoduo.common.upload.config.UploadConfig;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.MultipartSignInfo;
import com.valdanor.pinduoduo.common.upload.entity.UploadBucketInfo.UploadBucketInfoBuilder;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity.UploadErrorEntityBuilder;
import com.valdanor.pinduoduo.common.upload.entity.UploadReq;
import com.valdanor.pinduoduo.common.upload.task2.PartUploadListener;
import com.valdanor.pinduoduo.common.upload.task2.UploadListener;
import com.valdanor.pinduoduo.common.upload.type.UploadTypes;
import com.valdanor.pinduoduo.common.upload.type.UploadTypes.UploadKind;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;
import com.valdanor.pinduoduo.upload.FeatureFlags;
import com.valdanor.pinduoduo.upload.core.Call;
import com.valdanor.pinduoduo.upload.core.ProgressListener;
import com.valdanor.pinduoduo.upload.core.http.HttpRequest;
import com.valdanor.pinduoduo.upload.core.http.HttpRequest.HttpRequestBuilder;
import com.valdanor.pinduoduo.upload.core.http.HttpResponseBody;
import com.valdanor.pinduoduo.upload.core.http.part.UploadPart;
import com.valdanor.pinduoduo.upload.core.http.part.UploadPart.UploadPartBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传任务基类，包含签名、endpoint 请求，直传、快速上传、分片上传，以及上传前的检测工作
 */
public abstract class BaseUploadTask {
    private static final String TAG = "Galerie.Upload.BaseTask";

    /**
     * Upload kind set by the subclass in initUploadType; many methods branch on it, for example
     * IMAGE_UPLOAD selects the PartUploadListener callbacks and the two video kinds select the
     * sign-based multipart fields.
     */
    UploadTypes.UploadKind uploadType;
    /**
     * Part size in bytes, read from UploadConfig once per task instance and narrowed to int; it
     * drives the part count, each part's offset and length, and the free-memory test for parallel
     * upload.
     */
    protected final int blockSize = (int) UploadConfig.getInstance().getSplitPartSize();

    /**
     * 通用成功结果，在 {@link #uploadPart} 成功和 {@link #startPipelineUpload} 中返回
     */
    UploadErrorEntity successResult = UploadErrorEntityBuilder.create().build();

    /**
     * 上传前检测：文件（可选）、媒体类型以及 bucket
     */
    UploadErrorEntity validateTask(UploadReq uploadReq, boolean onlyCheckFile) {
        // Returns null when every check passes, otherwise the entity of the first failed check.
        // File checks run only when onlyCheckFile is true: an empty path or a missing file gives
        // code 1, a length of zero or less gives code 2, and an unreadable file gives code 3. The
        // media type and bucket tag are checked in every case.
        String localPath;
        // 文件属性的校验
        if (onlyCheckFile) {
            localPath = uploadReq.getFilePath();
            // 本地文件合法性检查
            if (TextUtils.isEmpty(localPath)) {
                Logger2.info(TAG, "Filepath Empty");
                return UploadErrorEntityBuilder.create().setErrorCode(1).setErrorMsg("Filepath Empty").build();
            } else {
                File file = new File(localPath);
                if (!file.exists()) {
                    Logger2.info(TAG, "File Not Exist");
                    return UploadErrorEntityBuilder.create().setErrorCode(1).setErrorMsg("File Not Exist").build();
                } else if (file.length() <= 0) {
                    Logger2.info(TAG, "File Empty");
                    return UploadErrorEntityBuilder.create().setErrorCode(2).setErrorMsg("File Empty").build();
                } else if (!file.canRead()) {
                    Logger2.info(TAG, "File Unread");
                    return UploadErrorEntityBuilder.create().setErrorCode(3).setErrorMsg("File Unread").build();
                }
            }
        }

        // 图片类型的检查
        if (uploadReq instanceof ImageUploadRequest && TextUtils.isEmpty(uploadReq.getMediaType())) {
            // Only image requests that arrive without a media type reach this block, and content
            // is inspected only with the config switch on: the in-memory bytes when present and
            // non-empty, otherwise the file at the path.
            if (UploadConfig.getInstance().isEnableMediaTypeCheck()) {
                //用户忘记设置的时候，内部会识别
                String imageMediaType = null;
                if (((ImageUploadRequest) uploadReq).getImageBytes() != null && ((ImageUploadRequest) uploadReq).getImageBytes().length > 0) {
                    imageMediaType = MediaTypeHelper.getMimeTypeFromMagic(((ImageUploadRequest) uploadReq).getImageBytes());
                } else if (!TextUtils.isEmpty(uploadReq.getFilePath())) {
                    imageMediaType = MediaTypeHelper.getMimeTypeFromFile(uploadReq.getFilePath());
                }
                Logger2.info(TAG, "getImageMediaTypeByContent:" + imageMediaType);
                uploadReq.setMediaType(imageMediaType == null ? "empty" : imageMediaType);
                // The content-derived type wins when it is non-empty; otherwise it is replaced by
                // the path-based guess from getImageMimeType, which may itself be empty.
                if (!TextUtils.isEmpty(imageMediaType)) {
                    uploadReq.setMediaType(imageMediaType);
                } else {
                    imageMediaType = MediaTypeHelper.getImageMimeType(uploadReq.getFilePath());
                    uploadReq.setMediaType(imageMediaType);
                    Logger2.info(TAG, "getImageMediaTypeByPath:%s", imageMediaType);
                }
            }
            // Second fallback, also reached when the config switch is off: the type is guessed
            // from the file path alone.
            if (TextUtils.isEmpty(uploadReq.getMediaType())) {
                String loadUrlMediaType = MediaTypeHelper.getImageMimeType(uploadReq.getFilePath());
                uploadReq.setMediaType(loadUrlMediaType);
                Logger2.info(TAG, "getMediaTypeByPath:%s", loadUrlMediaType);
            }
        }

        // Non-image requests never get a guessed type, so they must set one themselves or fail
        // here with code 10.
        if (TextUtils.isEmpty(uploadReq.getMediaType())) {
            Logger2.info(TAG, "MediaType Unknown");
            return UploadErrorEntityBuilder.create().setErrorCode(10).setErrorMsg("MediaType Unknown").build();
        }

        // Runs after the media type step, so a request lacking both a media type and a bucket tag
        // reports code 10, not 24.
        if (TextUtils.isEmpty(uploadReq.getBucketTag())) {
            Logger2.info(TAG, "No Bucket");
            return UploadErrorEntityBuilder.create().setErrorCode(24).setErrorMsg("No Bucket").build();
        }

        return null;
    }


    /**
     * 请求 signature<br>
     * 外部传入签名时直接使用
     */
    Pair<String, UploadErrorEntity> requestSignature(UploadReq uploadReq) {
        // These locals live outside the try so the catch blocks can put the raw response, the
        // body, the resolved URL and the host-replacement flag into the error entity.
        String res;
        String responseString = "";
        String body = "";
        String signature = "";
        QuickCall quickCall = null;
        HttpQuickResponse response = null;
        boolean flowControl = false;
        String realSignUrl = "";
        // A caller-supplied signature is stored on the request and returned with no network
        // request; because this return sits before the try, the finally block and releaseCaller do
        // not run for it.
        if (uploadReq.isUseInputSignature()) {
            res = uploadReq.getInputSignature();
            Logger2.info(TAG, "get input signature");
            uploadReq.setSignature(res);
            return new Pair(res, null);
        }
        try {
            Map<String, String> headers = UploadUrlBuilder.buildHeaders(uploadReq);

            String signUrl;
            String signHost;
            String apiHost;
            // For the app id "10" the signature URL comes from getMessageSignUrl and host
            // replacement is not applied, so flowControl stays false.
            if ("10".equals(uploadReq.getAppId())) {
                apiHost = UploadUrlBuilder.getMessageSignUrl(uploadReq);
                flowControl = false;
            } else {
                apiHost = uploadReq.getApiHost();
                signHost = !TextUtils.isEmpty(apiHost) ? apiHost : UploadUrlBuilder.getSignHost(uploadReq);
                signUrl = UploadUrlBuilder.getSignUrl(signHost, uploadReq, uploadType, false);
                // Host replacement is tried only on a retry (retry count above 0) and only when no
                // explicit API host was given. If getRealHost picks a different host from the
                // host-to-IP map, the URL is rebuilt on that host with the replaced flag, a Host
                // header carries the unreplaced host name, and flowControl records the swap for
                // the error entity.
                if (uploadReq.getRetryCount() > 0 && TextUtils.isEmpty(apiHost)) {
                    String realHost = UploadUrlBuilder.getRealHost(getHostIpMap(), signHost);
                    if (!TextUtils.equals(realHost, signHost)) {
                        headers.put("Host", signHost);
                        signUrl = UploadUrlBuilder.getSignUrl(realHost, uploadReq, uploadType, true);
                        flowControl = true;
                    }
                }
                apiHost = signUrl;
            }

            // Both branches leave the full URL in apiHost, so from here signUrl holds that URL
            // whichever branch was taken.
            signUrl = apiHost;

            // SDK params are appended before IPv6 handling, and the result is kept in realSignUrl
            // so every error entity below reports the URL actually requested.
            signUrl = UploadReqUtils.appendSdkParams(signUrl, uploadReq);
            signUrl = UploadReqUtils.handleIpv6Domain(signUrl, uploadReq);
            realSignUrl = signUrl;
            Logger2.info(TAG, "CurrentTryCount:%d, getSignature url is: %s, requestHeaders:%s", uploadReq.getRetryCount(), signUrl, headers.toString());
            HashMap<String, String> bodyMap = new HashMap<>();
            // The bucket tag is the only form parameter of the signature request.
            bodyMap.put("bucket_tag", uploadReq.getBucketTag());

            quickCall = QuickCall.getBuilder(signUrl)
                    .headers(headers)
                    .params(bodyMap)
                    .build();

            // The cancel flag is checked after the call is built but before it is registered on
            // the request, so a cancelled task returns code 18 without sending anything; the
            // finally block still calls releaseCaller.
            if (uploadReq.getCancelRequested()) {
                Logger2.error(TAG, "Task Is Canceled");
                return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setLinkUrl(realSignUrl).setReplaceUrl(flowControl).build());
            } else {
                uploadReq.setQuickCall(quickCall);
                Logger2.info(TAG, "current call type is:" + uploadReq.uploadState);
            }
            // The HttpQuickResponse or its body may be null; each is guarded, leaving empty
            // strings. OkHttp's body().string() consumes the body, so it is read once here and the
            // string is reused for parsing and logging.
            response = quickCall.execute(Response.class);
            Response responseBody = response == null ? null : (Response) response.getBody();
            responseString = responseBody != null ? responseBody.toString() : "";
            body = responseBody != null && responseBody.body() != null ? responseBody.body().string() : "";
            Logger2.info(TAG, "getSignature.signature response string is: %s, response body string is: %s", responseString, body);
            if (!TextUtils.isEmpty(body)) {
                // The signature is looked up first under "result" and then at the top level; for
                // example a body {"signature":"abc"} has no "result" object, so the first lookup
                // gives "" and the second gives "abc". A body that is not JSON throws and ends in
                // code 8.
                JSONObject obj = new JSONObject(body);
                JSONObject result = obj.optJSONObject("result");
                signature = result == null ? "" : result.optString("signature");
                if (TextUtils.isEmpty(signature)) {
                    signature = obj.optString("signature");
                }
            }
            // A missing signature gives code 4; the message is the response's error body, or the
            // raw body when the error body is empty.
            if (TextUtils.isEmpty(signature)) {
                Logger2.error(TAG, "res no signature, res:%s, body:%s", responseString, body);
                return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(4).setErrorMsg("Signature Fail").setResCode(response != null ? response.getCode() : 0).setResMsg(response != null ? TextUtils.isEmpty(response.getErrorBody()) ? body : response.getErrorBody() : "").setLinkUrl(realSignUrl).setReplaceUrl(flowControl).build());
            } else {
                Logger2.info(TAG, "get signature success");
                return new Pair(signature, null);
            }
        } catch (IOException ioException) {
            // Both exception paths use the shared codes, 7 for IO and 8 for JSON, and report HTTP
            // code 0 when no response was obtained.
            Logger2.error(TAG, "signature io exception, res:%s, body:%s, exception:%s", responseString, body, ioException.toString());
            return new Pair(null, UploadErrorEntityBuilder.create().setErrorCode(7).setErrorMsg("Signature IOException").setResCode(response != null ? response.getCode() : 0).setResMsg(response != null ? response.getErrorBody() : "").setException(ioException).setLinkUrl(realSignUrl).setReplaceUrl(flowControl).build());
        } catch (JSONException jsonException) {
            Logger2.error(TAG, "signature json exception, res:%s, body:%s, exception:%s", responseString, body, jsonException.toString());
            return new Pair(null, UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Signature JSONException").setResCode(response != null ? response.getCode() : 0).setResMsg(response != null ? response.getErrorBody() : "").setException(jsonException).setLinkUrl(realSignUrl).setReplaceUrl(flowControl).build());
        } finally {
            // Runs for every exit from the try, so releaseCaller is reached after the cancel
            // return and after both catch blocks as well.
            uploadReq.releaseCaller();
        }
    }

    /**
     * 请求 endpoint
     */
    Pair<String, UploadErrorEntity> requestEndpoint(UploadReq uploadReq) {
        String endpoint = "";
        String response = "";
        String body = "";
        List<String> endpointList = null;
        QuickCall quickCall = null;
        HttpQuickResponse httpQuickResponse = null;
        String realUrl = "";
        try {
            uploadReq.getNetworkEnvironment();
            // The endpoint URL gets SDK params and IPv6 handling but no host replacement, which is
            // why every error entity here reports replaceUrl false.
            String endpointUrl = UploadUrlBuilder.getEndpointUrl(uploadReq);
            realUrl = UploadReqUtils.appendSdkParams(endpointUrl, uploadReq);
            realUrl = endpointUrl = UploadReqUtils.handleIpv6Domain(realUrl, uploadReq);
            Logger2.info(TAG, "CurrentTryCount:%d, getEndPoint url is: %s", uploadReq.getRetryCount(), endpointUrl);
            Map<String, String> headers = UploadUrlBuilder.buildHeaders(uploadReq);
            HashMap<String, String> bodyMap = new HashMap<>();
            bodyMap.put("bucket_tag", uploadReq.getBucketTag());
            // consistent_hash_key is sent only when the request has a sign key; bucket_tag is
            // always sent.
            if (!TextUtils.isEmpty(uploadReq.getSignKey())) {
                bodyMap.put("consistent_hash_key", uploadReq.getSignKey());
            }

            Logger2.info(TAG, "endpoint request headers: %s, bodyMap: %s", headers.toString(), bodyMap.toString());
            quickCall = QuickCall.getBuilder(endpointUrl)
                    .headers(headers)
                    .params(bodyMap)
                    .build();

            // Same cancel rule as requestSignature: checked before registration, code 18, with
            // releaseCaller still run by the finally block.
            if (uploadReq.getCancelRequested()) {
                Logger2.error(TAG, "Task Is Canceled");
                return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setLinkUrl(realUrl).setReplaceUrl(false).build());
            } else {
                uploadReq.setQuickCall(quickCall);
                Logger2.info(TAG, "current call type is:" + uploadReq.uploadState);
            }
            httpQuickResponse = quickCall.execute(Response.class);
            Response responseBody = httpQuickResponse == null ? null : (Response) httpQuickResponse.getBody();
            response = responseBody != null ? responseBody.toString() : "";
            body = responseBody != null && responseBody.body() != null ? responseBody.body().string() : "";
            // Empty strings in the "endpoints" array are dropped, so ["a","","b"] gives the list
            // [a, b]. The bucket info is stored whenever the body parses, even if "endpoint"
            // itself is absent.
            if (!TextUtils.isEmpty(body)) {
                JSONObject obj = new JSONObject(body);
                endpoint = obj.optString("endpoint", "");
                JSONArray array = obj.optJSONArray("endpoints");
                endpointList = new ArrayList<>();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        String value = array.optString(i, "");
                        if (!TextUtils.isEmpty(value)) {
                            endpointList.add(value);
                        }
                    }
                }
                Logger2.info(TAG, "get EndPoint response body string is: %s, endpoint:%s, endpointList:%s", body, endpoint, endpointList.toString());
                uploadReq.setBucketInfo(new UploadBucketInfoBuilder().setBucket(endpoint).setObjectKeys(endpointList).build());
            }

            // Success depends only on the single "endpoint" value; a non-empty "endpoints" list
            // alone still gives code 23.
            if (TextUtils.isEmpty(endpoint)) {
                Logger2.error(TAG, "res no endpoint, res:%s, body:%s", response, body);
                return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(23).setErrorMsg("Endpoint Fail").setResCode(httpQuickResponse == null ? 0 : httpQuickResponse.getCode()).setResMsg(httpQuickResponse != null ? TextUtils.isEmpty(httpQuickResponse.getErrorBody()) ? body : httpQuickResponse.getErrorBody() : "").setLinkUrl(realUrl).setReplaceUrl(false).build());
            } else {
                Logger2.info(TAG, "get endpoint success, endpoint: %s", endpoint);
                return new Pair<>(endpoint, null);
            }
        } catch (IOException ioException) {
            Logger2.error(TAG, "endPoint io exception, res:%s, body:%s, exception:%s", response, body, ioException.toString());
            return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(7).setErrorMsg("Endpoint IOException").setResCode(httpQuickResponse == null ? 0 : httpQuickResponse.getCode()).setResMsg(httpQuickResponse != null ? httpQuickResponse.getErrorBody() : "").setException(ioException).setLinkUrl(realUrl).setReplaceUrl(false).build());
        } catch (JSONException jsonException) {
            Logger2.error(TAG, "endPoint json exception, res:%s, body:%s, exception:%s", response, body, jsonException.toString());
            return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Endpoint JSONException").setResCode(httpQuickResponse == null ? 0 : httpQuickResponse.getCode()).setResMsg(httpQuickResponse != null ? httpQuickResponse.getErrorBody() : "").setException(jsonException).setLinkUrl(realUrl).setReplaceUrl(false).build());
        } finally {
            uploadReq.releaseCaller();
        }
    }

    /**
     * 快速上传
     */
    Pair<String, UploadErrorEntity> quickUpload(FileUploadRequest fileUploadRequest) {
        Logger2.info(TAG, "try quick upload start");
        String filePath = fileUploadRequest.getFilePath();

        // The upload host (the custom host when set) is resolved first so it can be compared with
        // the replacement host further down.
        String signUrl = UploadUrlBuilder.getUploadHost(fileUploadRequest, fileUploadRequest.getCustomHost());
        Map<String, String> requestHeaders = fileUploadRequest.getHeaders();
        //使用 json 直传
        JSONObject requestBody = new JSONObject();
        try {
            // The request body carries the signature, the MD5 and CRC64 digests and the content
            // type, but no file data.
            requestBody.put("sign", fileUploadRequest.getSignature());
            requestBody.put("quick_upload_md5", fileUploadRequest.getQuickUploadMd5());
            requestBody.put("quick_upload_crc64", fileUploadRequest.getQuickUploadCrc64());
            requestBody.put("create_media", true);
            requestBody.put("content_type", fileUploadRequest.getMediaType());
            if (!TextUtils.isEmpty(fileUploadRequest.getFileName())) {
                requestBody.put("file_name", fileUploadRequest.getFileName());
            } else {
                // Without an explicit file name, the name is the part of the path after its last
                // "/", except for VIDEO_PIPELINE_UPLOAD, which then sends no file_name at all.
                if (uploadType != UploadTypes.UploadKind.VIDEO_PIPELINE_UPLOAD) {
                    requestBody.put("file_name", filePath.substring(filePath.lastIndexOf("/") + 1));
                }
            }
            // The pair from getUrlSign, when non-null, is added as one extra key and value.
            Pair bizParamPair = UploadReqUtils.getUrlSign(fileUploadRequest, uploadType);
            if (bizParamPair != null) {
                requestBody.put((String) bizParamPair.first, bizParamPair.second);
            }
            // extra_params is added only for the two video kinds and only when the request has
            // them.
            if (uploadType == UploadKind.VIDEO_UPLOAD || uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
                if (fileUploadRequest.getExtraParams() != null) {
                    requestBody.put("extra_params", fileUploadRequest.getExtraParams());
                }
            }
        } catch (JSONException e) {
            // A body that cannot be built fails with code 8 before any network work, so the entity
            // carries no URL or HTTP code.
            Logger2.error(TAG, "quickUpload JsonException: %s , return", e.getMessage());
            return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("QuickUpload JSONException").setException(e).build());
        }
        // The caller's headers are copied after the defaults, so a caller key spelled exactly the
        // same replaces a default; keys that differ only in case both stay in the HashMap.
        Map<String, String> headers = new HashMap<>();
        headers.put("access-control-request-method", "POST");
        headers.put("Content-Type", "application/json;charset=UTF-8");
        headers.put("Referer", "Android");

        if (requestHeaders != null && !requestHeaders.isEmpty()) {
            for (String key : requestHeaders.keySet()) {
                headers.put(key, requestHeaders.get(key));
            }
        }

        // Host replacement here follows IpControl for the request's retry count; when it applies,
        // the URL is rebuilt on the replacement host and the Host header carries the unreplaced
        // host name.
        String realSignUrl = UploadUrlBuilder.getQuickUploadUrl(fileUploadRequest);
        String signHost = signUrl;
        String realHost = UploadUrlBuilder.getRealHost(getHostIpMap(), signUrl);
        boolean isReplaceHost = false;
        if (shouldReplaceHost(fileUploadRequest.getRetryCount()) && !TextUtils.equals(signHost, realHost)) {
            isReplaceHost = true;
            headers.put("Host", signHost);
            realSignUrl = UploadUrlBuilder.getQuickUploadUrlByHost(realHost);
        }
        realSignUrl = UploadReqUtils.appendSdkParams(realSignUrl, fileUploadRequest);
        realSignUrl = UploadReqUtils.handleIpv6Domain(realSignUrl, fileUploadRequest);
        Logger2.info(TAG, "quickUploadUrl: %s, quickUploadBody: %s,quickUploadHeaders: %s", realSignUrl, requestBody.toString(), headers.toString());
        QuickCall quickCall = null;
        HttpQuickResponse httpQuickResponse = null;
        String responseString = "";
        String body = "";
        String url = "";
        String vid = "";
        try {
            quickCall = QuickCall.getBuilder(realSignUrl)
                    .headers(headers)
                    .body(requestBody.toString())
                    .build();
            // Cancel is checked before the call is registered, giving code 18 with the resolved
            // URL and replacement flag.
            if (fileUploadRequest.getCancelRequested()) {
                return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setLinkUrl(realSignUrl).setReplaceUrl(isReplaceHost).build());
            } else {
                fileUploadRequest.setQuickCall(quickCall);
                Logger2.info(TAG, "current call type is:" + fileUploadRequest.uploadState);
            }
            httpQuickResponse = quickCall.execute(Response.class);
            Response responseBody = httpQuickResponse == null ? null : (Response) httpQuickResponse.getBody();
            responseString = responseBody != null ? responseBody.toString() : "";
            body = responseBody != null && responseBody.body() != null ? responseBody.body().string() : "";
            Logger2.info(TAG, "quickUpload response string: %s, response body string: %s， errorBody string:%s", responseString, body, httpQuickResponse.getErrorBody());
            // url and vid are written to the request whenever the body parses, even when they are
            // empty.
            if (!TextUtils.isEmpty(body)) {
                JSONObject bodyJson = new JSONObject(body);
                url = bodyJson.optString("url");
                vid = bodyJson.optString("vid");
                fileUploadRequest.setDownloadUrl(url);
                fileUploadRequest.setVid(vid);
            }
            // Success is decided by a non-empty "url" alone; vid may be empty.
            if (TextUtils.isEmpty(url)) {
                Logger2.info(TAG, "upload responseBody url is null && response string is:" + responseString + "errorBody: " + httpQuickResponse.getErrorBody());
                return new Pair<>(null, UploadErrorEntityBuilder.create()
                        .setErrorCode(13)
                        .setErrorMsg("QuickUpload Fail")
                        .setResCode(httpQuickResponse == null ? 0 : httpQuickResponse.getCode())
                        .setResMsg(httpQuickResponse != null ? TextUtils.isEmpty(httpQuickResponse.getErrorBody()) ? body : httpQuickResponse.getErrorBody() : "")
                        .setLinkUrl(realSignUrl)
                        .setReplaceUrl(isReplaceHost)
                        .build());
            } else {
                //返回标记为100个点
                reportProgress(fileUploadRequest.getUploadSize(), fileUploadRequest.getUploadSize(), fileUploadRequest, true);
                // Progress is first reported as final at the full upload size, so the listener
                // sees the whole total. The success pair carries a code 0 entity instead of null,
                // so callers must test the first element to tell success from failure.
                return new Pair<>(url, UploadErrorEntityBuilder.create()
                        .setErrorCode(0)
                        .setErrorMsg("QuickUpload Success")
                        .setResCode(httpQuickResponse == null ? 0 : httpQuickResponse.getCode())
                        .setLinkUrl(realSignUrl)
                        .setReplaceUrl(isReplaceHost)
                        .build());
            }
        } catch (IOException e) {
            Logger2.error(TAG, "QuickUpload throw IOException:" + e.getMessage() + "&& response is:" + responseString + "&& response body string is:" + body);
            return new Pair<>(null, UploadErrorEntityBuilder.create()
                    .setErrorCode(7)
                    .setErrorMsg("QuickUpload IOException")
                    .setResCode(httpQuickResponse == null ? 0 : httpQuickResponse.getCode())
                    .setResMsg(httpQuickResponse != null ? httpQuickResponse.getErrorBody() : "")
                    .setException(e)
                    .setLinkUrl(realSignUrl)
                    .setReplaceUrl(isReplaceHost)
                    .build());
        } catch (JSONException e) {
            Logger2.error(TAG, "QuickUpload parse response throw JSON exception: " + e.getMessage() + "&& response is:" + responseString + "&& response body string is:" + body);
            return new Pair<>(null, UploadErrorEntityBuilder.create()
                    .setErrorCode(8)
                    .setErrorMsg("QuickUpload JSONException")
                    .setResCode(httpQuickResponse == null ? 0 : httpQuickResponse.getCode())
                    .setResMsg(httpQuickResponse != null ? httpQuickResponse.getErrorBody() : "")
                    .setException(e)
                    .setLinkUrl(realSignUrl)
                    .setReplaceUrl(isReplaceHost)
                    .build());
        } finally {
            fileUploadRequest.releaseCaller();
        }
    }

    /**
     * 普通直传
     */
    Pair<String, UploadErrorEntity> uploadFile(FileUploadRequest fileUploadRequest) {
        // This method has no try/finally, so the registered call is released right after execute
        // rather than in a finally block.
        String responseString = "";
        String body = "";
        HttpResponseBody responseBody = null;
        String url = "";
        String vid = "";
        boolean isReplaceHost = false;
        HashMap<String, String> headers = new HashMap<>();
        // The Content-Type sets a fixed multipart boundary string; caller headers copied next can
        // replace it.
        headers.put("Content-Type", "multipart/form-data; boundary=---011000010111000001101001");
        Map<String, String> requestHeaders = fileUploadRequest.getHeaders();
        if (requestHeaders != null && !requestHeaders.isEmpty()) {
            for (String key : requestHeaders.keySet()) {
                headers.put(key, requestHeaders.get(key));
            }
        }
        Map<String, String> bodyMap = new HashMap<>();
        Pair pair = UploadReqUtils.getUrlSign(fileUploadRequest, uploadType);
        if (pair != null) {
            bodyMap.put((String) pair.first, (String) pair.second);
        }
        // Extra info is flattened into a JSON string under ext_info; a JSON failure returns code 8
        // before any network request.
        if (!MapUtils.isEmpty(fileUploadRequest.getExtraInfo())) {
            JSONObject extInfoJson = new JSONObject();
            try {
                for (String key : fileUploadRequest.getExtraInfo().keySet()) {
                    extInfoJson.put(key, fileUploadRequest.getExtraInfo().get(key));
                }
            } catch (JSONException e) {
                Logger2.error(TAG, "Upload JsonException: %s , return.", e.getMessage());
                return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("File JSONException").setException(e).build());
            }
            bodyMap.put("ext_info", extInfoJson.toString());
        }
        // Token uploads send the bucket tag and an AccessToken header instead of the signature;
        // other uploads send the signature as "sign".
        if (fileUploadRequest.isTokenUpload()) {
            bodyMap.put("bucket_tag", fileUploadRequest.getBucketTag());
            headers.put("AccessToken", fileUploadRequest.getAccessToken());
        } else {
            bodyMap.put("sign", fileUploadRequest.getSignature());
        }
        // For the video kinds, the quick-upload fields are sent only when quick upload is enabled
        // and an MD5 is present; the CRC64 is sent as its decimal string.
        if (uploadType == UploadKind.VIDEO_UPLOAD || uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
            if (fileUploadRequest.isEnableQuickUpload() && !TextUtils.isEmpty(fileUploadRequest.getQuickUploadMd5())) {
                bodyMap.put("enable_quick_upload", "true");
                bodyMap.put("quick_upload_md5", fileUploadRequest.getQuickUploadMd5());
                bodyMap.put("quick_upload_crc64", String.valueOf(fileUploadRequest.getQuickUploadCrc64()));
            }
            bodyMap.put("create_media", "true");
            if (fileUploadRequest.getExtraParams() != null)
                bodyMap.put("extra_params", fileUploadRequest.getExtraParams().toString());
        }

        // Host replacement is skipped when a hostname verifier is used, and the replacement URL is
        // built from the whole host-to-IP map rather than from the chosen host.
        String signUrl = UploadUrlBuilder.getFileUploadUrl(fileUploadRequest, uploadType);
        String signHost = UploadUrlBuilder.getUploadHost(fileUploadRequest, fileUploadRequest.getCustomHost());
        String realHost = UploadUrlBuilder.getRealHost(getHostIpMap(), signHost);
        if (shouldReplaceHost(fileUploadRequest.getRetryCount()) && !TextUtils.equals(realHost, signHost) && !fileUploadRequest.isUseHostnameVerifier()) {
            isReplaceHost = true;
            signUrl = UploadUrlBuilder.getFileUploadUrlByHost(getHostIpMap(), signHost, uploadType, fileUploadRequest);
            headers.put("Host", signHost);
        }
        signUrl = UploadReqUtils.appendSdkParams(signUrl, fileUploadRequest);
        signUrl = UploadReqUtils.handleIpv6Domain(signUrl, fileUploadRequest);
        // realHost is reused to hold the anti-token for the final URL, which is why it is computed
        // after SDK params and IPv6 handling; an empty token adds no header.
        realHost = UploadReqUtils.getAntiToken(fileUploadRequest, signUrl);
        if (!TextUtils.isEmpty(realHost)) {
            headers.put("anti-token", realHost);
        }
        headers.put("User-Agent", UploadReqUtils.getUaInfo());

        String localPath = fileUploadRequest.getFilePath();
        if (!TextUtils.isEmpty(fileUploadRequest.getFileName())) {
            bodyMap.put("filename", fileUploadRequest.getFileName());
        } else {
            // For example a path "/data/x/clip.mp4" gives the filename "clip.mp4"; a path with no
            // "/" is used whole, since lastIndexOf returns -1 and substring then starts at 0.
            bodyMap.put("filename", localPath.substring(localPath.lastIndexOf("/") + 1));
        }
        Logger2.info(TAG, "uploadUrl: %s, uploadHeaders:%s, uploadBodyMap:%s", signUrl, headers, bodyMap);
        HttpRequest httpRequest = HttpRequestBuilder.create()
                .setMediaType(fileUploadRequest.getMediaType())
                .setFileField("file", localPath)
                .setHeaders(headers)
                .setParams((Map) bodyMap)
                .setFileData(localPath, null)
                .setUrl(signUrl)
                .build();
        // A speed limit of zero or below sends null extras, so no limit parameter; a positive
        // limit such as 200 sends speedLimit "200".
        Map<String, String> extraParams = new HashMap<>();
        if (fileUploadRequest.getSpeedLimitKB() <= 0) {
            extraParams = null;
        } else {
            extraParams.put("speedLimit", String.valueOf(fileUploadRequest.getSpeedLimitKB()));
        }
        Call<HttpResponseBody> call;
        // With the hostname verifier on, the call also gets the map from getShaListMap for the
        // fixed host pattern; otherwise only the DNS and the extras.
        if (fileUploadRequest.isUseHostnameVerifier()) {
            call = FeatureFlags.getInstance()
                    .newCall(httpRequest, UploadReqUtils.getShaListMap("*.upload.example"), GalerieService.getInstance().getDns(), extraParams);
        } else {
            call = FeatureFlags.getInstance()
                    .newCall(httpRequest, GalerieService.getInstance().getDns(), extraParams);
        }
        // The cancel check precedes registration with setCaller; a cancelled task returns code 18
        // without executing.
        if (fileUploadRequest.getCancelRequested()) {
            return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setLinkUrl(signUrl).setReplaceUrl(isReplaceHost).build());
        } else {
            fileUploadRequest.setCaller(call);
            Logger2.info(TAG, "current call type is:" + fileUploadRequest.uploadState);
        }
        // Raw transfer progress is mapped onto the upload size through multiplyDivide and reported
        // as non-final, so reportProgress skips a value that updateMaxOffset shows as behind and
        // caps a complete value at total - 1 until the final report below.
        responseBody = call.execute(new ProgressListener() {
            @Override
            public void onProgress(long progress, long total) {
                long realProgress = UploadReqUtils.multiplyDivide(progress, total, fileUploadRequest.getUploadSize());
                Logger2.debug(TAG, "upload file origin progress/total: " + progress + "/" + total
                        + " " + "realCallback progress/total: " + realProgress + "/" + fileUploadRequest.getUploadSize());
                reportProgress(realProgress, fileUploadRequest.getUploadSize(), fileUploadRequest, false);
            }
        });
        fileUploadRequest.releaseCaller();
        // On HTTP 424 the request's access token is replaced by the service's current one when
        // that is non-empty and different; this attempt is still judged by the response below, and
        // the new token is only read by later requests.
        if (responseBody.getHttpCode() == 424) {
            String newToken = GalerieService.getInstance().getGalerieInnerImpl().getAccessToken();
            if (!TextUtils.isEmpty(newToken)) {
                if (!TextUtils.equals(fileUploadRequest.getAccessToken(), newToken)) {
                    Logger2.info(TAG, "response code 424, fresh new token");
                    fileUploadRequest.setAccessToken(newToken);
                }
            }
        }
        responseString = responseBody != null ? responseBody.toString() : "";
        body = responseBody != null && responseBody.getBody() != null ? responseBody.getBody() : "";
        Logger2.info(TAG, "get upload response string is: %s, get upload response body string is%s", responseString, body);
        try {
            if (!TextUtils.isEmpty(body)) {
                JSONObject obj = new JSONObject(body);
                url = obj.optString("url");
                // vid is read only for VIDEO_UPLOAD here, not for VIDEO_PIPELINE_UPLOAD, while the
                // download URL is stored for every kind.
                if (uploadType == UploadKind.VIDEO_UPLOAD) {
                    vid = obj.optString("vid");
                    fileUploadRequest.setVid(vid);
                }
                fileUploadRequest.setDownloadUrl(url);
            }
        } catch (JSONException e) {
            Logger2.error(TAG, "File JsonException: " + e.getMessage() + "&& response string is:" + responseString);
            return new Pair<>(null, UploadErrorEntityBuilder
                    .create()
                    .setErrorCode(8)
                    .setErrorMsg("File JSONException")
                    .setResCode(responseBody.getResCode())
                    .setResMsg(responseBody.getBody())
                    .setException(e)
                    .setLinkUrl(signUrl)
                    .setReplaceUrl(isReplaceHost)
                    .build());
        }

        // No URL means failure: code 7 when the call recorded an IOException, otherwise code 13,
        // both carrying the response code and body.
        if (TextUtils.isEmpty(url)) {
            int errorCode = 13;
            String errorMsg = "File Fail";
            if (responseBody.getException() instanceof IOException) {
                errorCode = 7;
                errorMsg = "File IOException";
            }
            Logger2.info(TAG, "upload responseBody url is null && response string is:" + responseString);
            return new Pair<>(null, UploadErrorEntityBuilder.create()
                    .setErrorCode(errorCode)
                    .setErrorMsg(errorMsg)
                    .setResCode(responseBody.getResCode())
                    .setResMsg(responseBody.getBody())
                    .setException(responseBody.getException())
                    .setLinkUrl(signUrl)
                    .setReplaceUrl(isReplaceHost)
                    .build());
        } else {
            //返回标记为100个点
            reportProgress(fileUploadRequest.getUploadSize(), fileUploadRequest.getUploadSize(), fileUploadRequest, true);
            // As in quickUpload, success returns a code 0 entity together with the URL, after a
            // final progress report at the full size.
            return new Pair<>(url, UploadErrorEntityBuilder.create()
                    .setErrorCode(0)
                    .setErrorMsg("File Upload Success")
                    .setResCode(responseBody.getResCode())
                    .setException(responseBody.getException())
                    .setLinkUrl(signUrl)
                    .setReplaceUrl(isReplaceHost)
                    .build());
        }
    }

    /**
     * 初始化分片上传
     */
    Pair<String, UploadErrorEntity> initSplitUpload(FileUploadRequest fileUploadRequest) {
        // Sends the multi-part init request and, on success, runs the rest of the multi-part
        // upload itself, so the pair it returns is the result of the whole upload.
        String localPath = fileUploadRequest.getFilePath();
        String responseString = "";
        String body = "";
        HttpQuickResponse quickResponse = null;
        String sign = "";
        boolean success = false;
        String realSignUrl = "";
        boolean isReplaceHost = false;

        String signHost = UploadUrlBuilder.getUploadHost(fileUploadRequest, fileUploadRequest.getCustomHost());
        fileUploadRequest.getSignInfo();

        Map<String, String> requestHeaders = fileUploadRequest.getHeaders();
        //使用 json 直传
        JSONObject requestBody = new JSONObject();
        try {
            // Three body layouts: token uploads send bucket_tag and content_type; the video kinds
            // send "sign" with the fixed content type video/mp4, create_media and optional
            // quick-upload fields; all other kinds send upload_sign and the request's media type.
            if (fileUploadRequest.isTokenUpload()) {
                requestBody.put("bucket_tag", fileUploadRequest.getBucketTag());
                requestBody.put("content_type", fileUploadRequest.getMediaType());
            } else {
                if (uploadType == UploadKind.VIDEO_UPLOAD || uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
                    if (fileUploadRequest.isEnableQuickUpload() && !TextUtils.isEmpty(fileUploadRequest.getQuickUploadMd5())) {
                        requestBody.put("enable_quick_upload", "true");
                        requestBody.put("quick_upload_md5", fileUploadRequest.getQuickUploadMd5());
                        requestBody.put("quick_upload_crc64", String.valueOf(fileUploadRequest.getQuickUploadCrc64()));
                    }
                    requestBody.put("sign", fileUploadRequest.getSignature());
                    requestBody.put("create_media", "true");
                    requestBody.put("content_type", "video/mp4");

                    // Pipeline uploads add huge_part when isEnableUseMogrOperation is on, and
                    // boost_handling_type defaults to "1" when the request has none.
                    if (uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
                        if (UploadConfig.getInstance().isEnableUseMogrOperation()) {
                            requestBody.put("huge_part", true);
                        }
                        requestBody.put("boost_handling_type", fileUploadRequest.getBoostHandlingType() != null ? fileUploadRequest.getBoostHandlingType().getValue() + "" : "1");
                    }
                } else {
                    requestBody.put("upload_sign", fileUploadRequest.getSignature());
                    requestBody.put("content_type", fileUploadRequest.getMediaType());
                }
            }
            if (!TextUtils.isEmpty(fileUploadRequest.getFileName())) {
                requestBody.put("file_name", fileUploadRequest.getFileName());
            } else {
                if (uploadType != UploadTypes.UploadKind.VIDEO_PIPELINE_UPLOAD) {
                    requestBody.put("file_name", localPath.substring(localPath.lastIndexOf("/") + 1));
                }
            }
            Pair bizParamPair = UploadReqUtils.getUrlSign(fileUploadRequest, uploadType);
            if (bizParamPair != null) {
                requestBody.put((String) bizParamPair.first, bizParamPair.second);
            }
            // Extra info is nested here as a JSON object, whereas uploadFile sends it as a string.
            if (!MapUtils.isEmpty(fileUploadRequest.getExtraInfo())) {
                JSONObject extInfoJson = new JSONObject();
                for (String key : fileUploadRequest.getExtraInfo().keySet()) {
                    extInfoJson.put(key, fileUploadRequest.getExtraInfo().get(key));
                }
                requestBody.put("ext_info", extInfoJson);
            }
        } catch (JSONException e) {
            Logger2.error(TAG, "splitUpload JsonException: %s , return", e.getMessage());
            return new Pair<>(null, UploadErrorEntityBuilder
                    .create()
                    .setErrorCode(8)
                    .setErrorMsg("Big File Init JSONException")
                    .setException(e)
                    .build());
        }
        // The video kinds send no explicit content-type header; caller headers are copied last and
        // replace same-named defaults.
        Map<String, String> headers = new HashMap<>();
        headers.put("access-control-request-method", "POST");
        if (uploadType != UploadKind.VIDEO_UPLOAD && uploadType != UploadKind.VIDEO_PIPELINE_UPLOAD) {
            headers.put("content-type", "application/json");
        }
        if (fileUploadRequest.isTokenUpload()) {
            headers.put("AccessToken", fileUploadRequest.getAccessToken());
        }
        if (requestHeaders != null && !requestHeaders.isEmpty()) {
            for (String key : requestHeaders.keySet()) {
                headers.put(key, requestHeaders.get(key));
            }
        }
        // Same IpControl-based host replacement as the other upload steps, with the Host header
        // carrying the unreplaced host name.
        String signUrl = UploadUrlBuilder.getInitUrl(fileUploadRequest, uploadType);
        String realHost = UploadUrlBuilder.getRealHost(getHostIpMap(), signHost);
        if (shouldReplaceHost(fileUploadRequest.getRetryCount()) && !TextUtils.equals(signHost, realHost)) {
            isReplaceHost = true;
            headers.put("Host", signHost);
            signUrl = UploadUrlBuilder.getInitUrlByHost(realHost, fileUploadRequest, uploadType);
        }
        realSignUrl = signUrl;
        realSignUrl = UploadReqUtils.appendSdkParams(realSignUrl, fileUploadRequest);
        realSignUrl = UploadReqUtils.handleIpv6Domain(realSignUrl, fileUploadRequest);
        Logger2.info(TAG, "uploadInitUrl: %s, uploadInitBody: %s, uploadInitHeaders: %s", realSignUrl, requestBody.toString(), headers.toString());
        QuickCall quickCall = null;
        try {
            quickCall = QuickCall.getBuilder(realSignUrl)
                    .headers(headers)
                    .body(requestBody.toString())
                    .build();
            // Cancel is checked before registration and returns code 18 with the resolved URL.
            if (fileUploadRequest.getCancelRequested()) {
                return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setLinkUrl(realSignUrl).setReplaceUrl(isReplaceHost).build());
            } else {
                fileUploadRequest.setQuickCall(quickCall);
                Logger2.info(TAG, "current call type is:" + fileUploadRequest.uploadState);
            }
            quickResponse = quickCall.execute(Response.class);
            Response responseBody = quickResponse == null ? null : (Response) quickResponse.getBody();
            responseString = responseBody != null ? responseBody.toString() : "";
            body = responseBody != null && responseBody.body() != null ? responseBody.body().string() : "";
            Logger2.info(TAG, "splitInit response string: %s, response body string: %s", responseString, body);
            // Token and video uploads succeed when the body has a non-empty "sign", which becomes
            // the multipart sign used by every part post and by the complete call; other kinds
            // succeed when "success" is true.
            if (!TextUtils.isEmpty(body)) {
                JSONObject bodyJson = new JSONObject(body);
                if (fileUploadRequest.isTokenUpload() || uploadType == UploadKind.VIDEO_UPLOAD || uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
                    sign = bodyJson.optString("sign", "");
                    fileUploadRequest.setMultipartSign(sign);
                } else {
                    success = bodyJson.optBoolean("success", false);
                }
            }
            // Failure requires both markers to be absent and gives code 15 with the error body or,
            // when that is empty, the raw body.
            if (!success && TextUtils.isEmpty(sign)) {
                Logger2.info(TAG, "splitInit response fail && response is:" + responseString + "&& response body string is:" + body);
                return new Pair<>(null, UploadErrorEntityBuilder
                        .create()
                        .setErrorCode(15)
                        .setErrorMsg("Big File Init Fail")
                        .setResCode(quickResponse == null ? 0 : quickResponse.getCode())
                        .setResMsg(quickResponse == null ? "" : TextUtils.isEmpty(quickResponse.getErrorBody()) ? body : quickResponse.getErrorBody())
                        .setLinkUrl(realSignUrl)
                        .setReplaceUrl(isReplaceHost)
                        .build());
            } else {
                // With break-point resume on, the record is filled afresh: sign id, current time,
                // parallel flag, zero finished parts, an empty part set, the upload size and the
                // file's last-modified time, plus the custom host when one is set.
                if (fileUploadRequest.isEnableBreakPoint()) {
                    Logger2.info(TAG, "upload init breakPoint :%s", fileUploadRequest.getFileMd5());
                    MultipartSignInfo multipartSignInfo = fileUploadRequest.getSignInfo();
                    if (!TextUtils.isEmpty(fileUploadRequest.getCustomHost())) {
                        multipartSignInfo.setUploadHost(fileUploadRequest.getCustomHost());
                    }
                    multipartSignInfo.setSignId(fileUploadRequest.getMultipartSign());
                    multipartSignInfo.setSignTime(System.currentTimeMillis());
                    multipartSignInfo.setParallel(fileUploadRequest.isEnableParallel() && isParallelUploadEnabled());
                    multipartSignInfo.setPartNum(0);
                    multipartSignInfo.setPartSet(new CopyOnWriteArraySet());
                    multipartSignInfo.setFileSize(fileUploadRequest.getUploadSize());
                    //save lm
                    multipartSignInfo.setLastModified(new File(fileUploadRequest.getFilePath()).lastModified());
                }
                Logger2.info(TAG, "upload init success");
                // The pipeline kind goes to startPipelineUpload and every other kind to
                // uploadParts; both run inside this try, so the finally releaseCaller runs only
                // after the part upload has returned.
                if (uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
                    return startPipelineUpload(fileUploadRequest);
                }
                return uploadParts(fileUploadRequest);
            }
        } catch (IOException e) {
            Logger2.error(TAG, "uploadInit throw IOException:" + e.getMessage() + "&& response is:" + responseString + "&& response body string is:" + body);
            return new Pair<>(null, UploadErrorEntityBuilder
                    .create()
                    .setErrorCode(7)
                    .setErrorMsg("Big File Init IOException")
                    .setResCode(quickResponse == null ? 0 : quickResponse.getCode())
                    .setResMsg(quickResponse == null ? "" : quickResponse.getErrorBody())
                    .setException(e)
                    .setLinkUrl(realSignUrl)
                    .setReplaceUrl(isReplaceHost)
                    .build());
        } catch (JSONException e) {
            Logger2.error(TAG, "splitInit parse response throw JSON exception: " + e.getMessage() + "&& response is:" + responseString + "&& response body string is:" + body);
            return new Pair<>(null, UploadErrorEntityBuilder
                    .create()
                    .setErrorCode(8)
                    .setErrorMsg("Big File Init JSONException")
                    .setResCode(quickResponse == null ? 0 : quickResponse.getCode())
                    .setResMsg(quickResponse == null ? "" : quickResponse.getErrorBody())
                    .setException(e)
                    .setLinkUrl(realSignUrl)
                    .setReplaceUrl(isReplaceHost)
                    .build());
        } finally {
            fileUploadRequest.releaseCaller();
        }
    }

    /**
     * 分片上传<br>
     * 满足条件时使用多线程并行上传分片，否则串行逐片上传，失败的分片在重试次数内重试，达到最大值直接返回错误。<br>
     * 开启断点续传时，串行上传会跳过已上传的分片。全部分片完成后通知服务器合并。
     */
    Pair<String, UploadErrorEntity> uploadParts(FileUploadRequest fileUploadRequest) {
        fileUploadRequest.getUploadListener();
        String localPath = fileUploadRequest.getFilePath();
        File file = new File(localPath);
        long uploadLength = fileUploadRequest.getUploadSize();
        String fileName = "";
        // The same file name is sent as the multipart file field name for every part.
        if (!TextUtils.isEmpty(fileUploadRequest.getFileName())) {
            fileName = fileUploadRequest.getFileName();
        } else {
            fileName = localPath.substring(localPath.lastIndexOf("/") + 1);
        }
        // Ceiling division: with a blockSize of 4 and an upload size of 10, (9 / 4) + 1 = 3 parts
        // of 4, 4 and 2 bytes, while a size of 8 gives (7 / 4) + 1 = 2. The count is based on
        // getUploadSize, not on the file's length.
        int partNum = (int) ((uploadLength - 1) / blockSize + 1);
        fileUploadRequest.setPartNum(partNum);
        FileInputStream fileInputStream = null;
        byte[] buffer = null;
        Pair<Boolean, UploadErrorEntity> pair = null;
        int partIndex = 0;
        long uploadedLength = 0;
        // A file that cannot be opened gives code 1 before any part is sent.
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Logger2.error(TAG, "uploadBody, file not found exception: %s , return", e.getMessage());
            return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(1).setErrorMsg("File Not Exist").setException(e).build());
        }
        // Free heap divided by the part size estimates how many part buffers fit; for example 64
        // MB free and 4 MB parts give 16.
        long memorySize = Runtime.getRuntime().freeMemory();
        int maxParallelNum = (int) (memorySize / blockSize);
        fileUploadRequest.setMaxParallelNum(maxParallelNum);
        Logger2.info(TAG, "memorySize: %d, maxParallelNum:%d", memorySize, maxParallelNum);
        // Parallel upload needs the request switch, no speed limit, the config switch, room for
        // more than 3 parts in memory, and a free slot. tryAcquireSlot is evaluated last, so a
        // slot is taken only when all other tests pass; the parallel branch releases it in its
        // finally block.
        boolean isRunParallelPartTask = fileUploadRequest.isEnableParallel()
                && fileUploadRequest.getSpeedLimitKB() <= 0
                && isParallelUploadEnabled()
                && maxParallelNum > 3
                && GalerieThreadManager.getInstance().tryAcquireSlot();

        Logger2.info(TAG, "isRunParallelPartTask: %b", isRunParallelPartTask);

        try {
            if (isRunParallelPartTask) {
                Logger2.info(TAG, "parallel, uploadBody.start, partNum: %s", partNum);

                // 初始化多分片上传的信号量
                fileUploadRequest.setFinishedLatch(new CountDownLatch(1));
                // One ParallelUploadManager holds the open stream, part size and kind for all
                // workers, and the wait below ends when the latch of count 1 set above is counted
                // down.
                ParallelUploadManager parallelUploadHelper = new ParallelUploadManager(fileUploadRequest, fileInputStream, uploadType, blockSize);
                fileUploadRequest.setParallel(true);
                // At most 3 workers run, fewer for small uploads: a 2-part upload starts 2.
                int taskNum = Math.min(partNum, 3);
                for (int i = 0; i < taskNum; i++) {
                    ParallelPartTask parallelPartTask = new ParallelPartTask(fileUploadRequest, parallelUploadHelper, uploadType);
                    GalerieThreadManager.getInstance().executeParallelPartTask(parallelPartTask);
                }

                try {
                    // 等待并行分片上传结束，最多等待一小时
                    if (!fileUploadRequest.getFinishedLatch().await(3600000L, TimeUnit.MILLISECONDS)) {
                        throw new Exception("latch wait too long");
                    }
                } catch (Exception e) {
                    // On timeout or interruption the parallel work is stopped and code 25
                    // returned; no complete request is sent.
                    fileUploadRequest.stopParallel();
                    Logger2.info(TAG, "latch exception", e.toString());
                    return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(25).setErrorMsg("Parallel Latch Exception").setException(e).build());
                } finally {
                    // The slot and the stream are released whatever the wait outcome; the outer
                    // finally closes the stream again, and close failures are ignored.
                    GalerieThreadManager.getInstance().releaseSlot();
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        //ignore
                    }
                }
                Logger2.info(TAG, "parallel uploadBody end, count down");
                // An error is returned only when the manager is marked failed and holds an entity;
                // otherwise the parts are treated as done and the server is asked to merge them.
                if (parallelUploadHelper.isFailed() && parallelUploadHelper.getFailure() != null) {
                    Logger2.info(TAG, "parallel uploadBody failed, return error");
                    return new Pair<>(null, parallelUploadHelper.getFailure());
                } else {
                    Logger2.info(TAG, "parallel uploadBody success, just complete");
                    return completeSplitUpload(fileUploadRequest);
                }

            } else {
                Logger2.info(TAG, "no parallel, uploadBody.start, partNum: %s", partNum);
                UploadPart uploadPart = null;
                // partIndex runs from 1 to partNum; uploadedLength counts the bytes handled so far
                // for the progress of skipped parts.
                while ((partIndex + 1) <= partNum) {
                    partIndex++;
                    int bufferLength = 0;
                    // In the custom stream model the bytes are not read here: an UploadPart
                    // describes the file path, offset and length, and the buffer is not filled.
                    // Every part is blockSize long except the last; with a blockSize of 4, an
                    // upload size of 10 and partIndex 3, the length is 10 - 2 * 4 = 2 and the
                    // offset is 8.
                    if (UploadConfig.getInstance().isEnableCustomInputStreamModel() && fileUploadRequest.getSpeedLimitKB() <= 0) {
                        if (partIndex != partNum) {
                            bufferLength = blockSize;
                        } else {
                            bufferLength = (int) (uploadLength - (long) (partIndex - 1) * blockSize);
                        }
                        uploadPart = new UploadPartBuilder()
                                .setFilePath(fileUploadRequest.getFilePath())
                                .setPartIndex(partIndex)
                                .setPartLength(bufferLength)
                                .setReadSize((int) UploadConfig.getInstance().getInputStreamReadSize())
                                .setOffset((partIndex - 1L) * blockSize).build();
                    } else {
                        // Buffer mode reads the next part from the stream in order; a shorter
                        // final read is trimmed with Arrays.copyOf so only the bytes actually read
                        // are sent.
                        buffer = new byte[blockSize];
                        // 已知 partSize，取一片文件
                        bufferLength = fileInputStream.read(buffer, 0, blockSize);
                        if (bufferLength > 0) {
                            if (bufferLength != blockSize) {
                                buffer = Arrays.copyOf(buffer, bufferLength);
                            }
                        }
                    }
                    Logger2.info(TAG, "buffer length: %d, partIndex: %d", bufferLength, partIndex);
                    // With a resumed break point, parts up to the saved count are skipped but
                    // still counted in progress. In buffer mode the read above has already
                    // advanced the stream, which keeps later parts aligned with their offsets.
                    if (fileUploadRequest.isBreakPointUsed()
                            && fileUploadRequest.getSignInfo().getPartNum() >= partIndex) {
                        uploadedLength += bufferLength;
                        reportProgress(uploadedLength, uploadLength, fileUploadRequest, false);
                        fileUploadRequest.addProgress(bufferLength);
                        Logger2.info(TAG, "serial use break point, skip part:%d", partIndex);
                        continue;
                    }
                    // The first attempt for this part; a false result enters the retry loop below.
                    pair = uploadPart(buffer, uploadPart, fileName, partIndex, fileUploadRequest, partNum, bufferLength);
                    // 不成功，且能一直重新尝试
                    while (!pair.first) {
                        // The retry counter lives on the request and is not reset between parts
                        // here, so getBigPartMaxRetryCount bounds retries over the whole serial
                        // pass; a cancel stops retrying and returns the last failure.
                        if (fileUploadRequest.getPartRetryCount() < fileUploadRequest.getBigPartMaxRetryCount() && !fileUploadRequest.getCancelRequested()) {
                            fileUploadRequest.increasePartRetryCount();
                            fileUploadRequest.setRetryPartIndex(partIndex);
                            Logger2.info(TAG, "big part retry count is:" + fileUploadRequest.getPartRetryCount());
                            // The custom-model UploadPart is rebuilt for the retry with the same
                            // offset and length; in buffer mode the same bytes are sent again.
                            if (UploadConfig.getInstance().isEnableCustomInputStreamModel() && fileUploadRequest.getSpeedLimitKB() <= 0) {
                                uploadPart = new UploadPartBuilder()
                                        .setFilePath(fileUploadRequest.getFilePath())
                                        .setPartIndex(partIndex)
                                        .setPartLength(bufferLength)
                                        .setReadSize((int) UploadConfig.getInstance().getInputStreamReadSize())
                                        .setOffset((partIndex - 1L) * blockSize).build();
                            }
                            pair = uploadPart(buffer, uploadPart, fileName, partIndex, fileUploadRequest, partNum, bufferLength);
                        } else {
                            Logger2.error(TAG, "uploadBody fail, return.");
                            return new Pair<>(null, pair.second);
                        }
                    }
                    // After each successful part the break-point record saves the part index, so a
                    // resumed run skips this part through the check above.
                    if (fileUploadRequest.isEnableBreakPoint()) {
                        fileUploadRequest.getSignInfo().setPartNum(partIndex);
                        UploadBreakPointHelper.getInstance().updateBreakPoint(fileUploadRequest.getFileMd5(), fileUploadRequest.getSignInfo());
                    }
                    uploadedLength += bufferLength;
                }
                Logger2.info(TAG, "uploadBody.success");
                return completeSplitUpload(fileUploadRequest);
            }
        } catch (IOException e) {
            // A read failure on the stream ends the serial upload with code 7.
            Logger2.error(TAG, "uploadBody throw IOException: %s , return.", e.getMessage());
            return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(7).setErrorMsg("Big File Part IOException").setException(e).build());
        } finally {
            try {
                // Closing here covers every return path of both branches, including ones the
                // parallel branch already closed; close errors are ignored.
                fileInputStream.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }

    /**
     * 上传单个分片
     *
     * @param uploadPart       分片数据，按流读取分片时为 null
     * @param customUploadPart 按流读取时的分片描述
     */
    Pair<Boolean, UploadErrorEntity> uploadPart(byte[] uploadPart, UploadPart customUploadPart, String fileName, int partIndex, FileUploadRequest fileUploadRequest, int partNum, int partSize) {
        // Posts one part and returns true with the shared success entity when the server confirms
        // this part index, otherwise false with an error entity; retries are left to the caller.
        boolean isReplaceHost = false;
        HashMap<String, String> headers = new HashMap<>();
        String userAgent = UploadReqUtils.getUaInfo();
        if (!TextUtils.isEmpty(userAgent)) {
            headers.put("User-Agent", userAgent);
        }
        String realUrl = "";
        // Host replacement follows the IpControl rule for the request's retry count and is skipped
        // with a hostname verifier; the Host header carries the unreplaced host name.
        String signUrl = UploadUrlBuilder.getUploadHost(fileUploadRequest, fileUploadRequest.getCustomHost());
        String realHost = UploadUrlBuilder.getRealHost(getHostIpMap(), signUrl);
        if (shouldReplaceHost(fileUploadRequest.getRetryCount()) && !TextUtils.equals(signUrl, realHost) && !fileUploadRequest.isUseHostnameVerifier()) {
            isReplaceHost = true;
            headers.put("Host", signUrl);
            realUrl = UploadUrlBuilder.getPartUrlByHost(realHost, fileUploadRequest, uploadType);
        } else {
            realUrl = UploadUrlBuilder.getPartUrl(fileUploadRequest, uploadType);
        }
        headers.put("Content-Type", "multipart/form-data; boundary=---011000010111000001101001");

        realUrl = UploadReqUtils.appendSdkParams(realUrl, fileUploadRequest);
        realUrl = UploadReqUtils.handleIpv6Domain(realUrl, fileUploadRequest);
        // realHost is reused for the anti-token of the final URL; an empty token adds no header.
        realHost = UploadReqUtils.getAntiToken(fileUploadRequest, realUrl);
        if (!TextUtils.isEmpty(realHost)) {
            headers.put("anti-token", realHost);
        }
        headers.put("User-Agent", UploadReqUtils.getUaInfo());

        Map<String, String> bodyMap = new HashMap<>();
        HttpRequest httpRequest;
        // Token and video uploads send the multipart sign from initSplitUpload and part_num; other
        // kinds send the upload signature, the total part count and part_num1. In both layouts the
        // bytes come either from uploadPart or from customUploadPart, whichever the caller filled.
        if (fileUploadRequest.isTokenUpload() || uploadType == UploadKind.VIDEO_UPLOAD || uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
            bodyMap.put("sign", fileUploadRequest.getMultipartSign());
            bodyMap.put("part_num", partIndex + "");
            httpRequest = HttpRequestBuilder
                    .create()
                    .setMediaType(fileUploadRequest.getMediaType())
                    .setFileData("", uploadPart)
                    .setFileField("part_file", fileName)
                    .setHeaders(headers)
                    .setParams((Map) bodyMap)
                    .setUrl(realUrl)
                    .setUploadPart(customUploadPart)
                    .build();
        } else {
            bodyMap.put("upload_sign", fileUploadRequest.getSignature());
            bodyMap.put("total_part_num", partNum + "");
            bodyMap.put("part_num1", partIndex + "");
            httpRequest = HttpRequestBuilder
                    .create()
                    .setMediaType(fileUploadRequest.getMediaType())
                    .setFileData("", uploadPart)
                    .setFileField("part_file1", fileName)
                    .setHeaders(headers)
                    .setParams((Map) bodyMap)
                    .setUrl(realUrl)
                    .setUploadPart(customUploadPart)
                    .build();
        }
        Logger2.info(TAG, "uploadPartUrl: %s, uploadPartHeaders: %s, bodyMap: %s", realUrl, headers.toString(), bodyMap.toString());
        // A limit of zero or below sends null extras; a positive limit is passed as speedLimit.
        Map<String, String> extraParams = new HashMap<>();
        if (fileUploadRequest.getSpeedLimitKB() <= 0) {
            extraParams = null;
        } else {
            extraParams.put("speedLimit", String.valueOf(fileUploadRequest.getSpeedLimitKB()));
        }

        // A cancelled task returns false with code 18 before any call is created, so nothing is
        // registered to release.
        if (fileUploadRequest.getCancelRequested()) {
            Logger2.error(TAG, "Task Is Canceled");
            return new Pair<>(false, UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setLinkUrl(realUrl).setReplaceUrl(isReplaceHost).build());
        }
        Call<HttpResponseBody> call;
        if (fileUploadRequest.isUseHostnameVerifier()) {
            call = FeatureFlags.getInstance()
                    .newCall(httpRequest, UploadReqUtils.getShaListMap("*.upload.example"), GalerieService.getInstance().getDns(), extraParams);
        } else {
            call = FeatureFlags.getInstance()
                    .newCall(httpRequest, GalerieService.getInstance().getDns(), extraParams);
        }
        // The call is registered before execute and released right after it, as this method has no
        // finally block.
        fileUploadRequest.setCaller(call);


        HttpResponseBody responseBody = call.execute(new ProgressListener() {
            @Override
            public void onProgress(long progress, long total) {
                long realProgress = UploadReqUtils.multiplyDivide(progress, total, partSize);

                // The map holds, per part index, the progress already added to the request total,
                // so a retried part adds only its growth beyond what was counted before.
                Map<Integer, Long> map = fileUploadRequest.getPartProgressMap();
                if (map.containsKey(partIndex)) {
                    long preProgress = map.get(partIndex);
                    long diff = realProgress - preProgress;
                    // A change is reported only when it exceeds one hundredth of the whole upload
                    // size, or when the part reaches its full size with some growth. With an
                    // upload size of 10,000 the threshold is 100, so a part moving from 150 to 220
                    // is skipped and from 150 to 260 is reported. A retried part below its old
                    // value gives a negative difference and reports nothing.
                    if (diff > (fileUploadRequest.getUploadSize() / 100) || (realProgress == partSize && diff > 0)) {
                        map.put(partIndex, realProgress);
                        long effectiveProgress = fileUploadRequest.addProgress(diff);//去掉跳过部分
                        Logger2.debug(TAG, "set part:%d prepro:%d pretotal:%d ; nowpro:%d nowtotal:%d", partIndex, progress, total, realProgress, partSize);
                        // Pipeline uploads report the running total through
                        // reportPipelineProgress, which passes no total; other kinds go through
                        // reportProgress.
                        if (uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
                            reportPipelineProgress(effectiveProgress, fileUploadRequest);
                        } else {
                            reportProgress(effectiveProgress, fileUploadRequest.getUploadSize(), fileUploadRequest, false);
                        }
                    }
                } else {
                    // First report for a part: the same threshold is applied to the part's
                    // absolute progress.
                    if (realProgress > (fileUploadRequest.getUploadSize() / 100) || realProgress == partSize) {
                        map.put(partIndex, realProgress);
                        long effectiveProgress = fileUploadRequest.addProgress(realProgress);//去掉跳过部分
                        Logger2.debug(TAG, "set part:%d prepro:%d pretotal:%d ; nowpro:%d nowtotal:%d", partIndex, progress, total, realProgress, partSize);
                        if (uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
                            reportPipelineProgress(effectiveProgress, fileUploadRequest);
                        } else {
                            reportProgress(effectiveProgress, fileUploadRequest.getUploadSize(), fileUploadRequest, false);
                        }
                    }
                }
            }
        });
        fileUploadRequest.releaseCaller();
        // Same token refresh on HTTP 424 as in uploadFile; this attempt is still judged by the
        // response below.
        if (responseBody.getHttpCode() == 424) {
            String newToken = GalerieService.getInstance().getGalerieInnerImpl().getAccessToken();
            if (!TextUtils.isEmpty(newToken)) {
                if (!TextUtils.equals(fileUploadRequest.getAccessToken(), newToken)) {
                    Logger2.info(TAG, "response code 424, fresh new token");
                    fileUploadRequest.setAccessToken(newToken);
                }
            }
        }
        String responseString = responseBody != null ? responseBody.toString() : "";
        String body = responseBody != null && responseBody.getBody() != null ? responseBody.getBody() : "";
        JSONObject bodyJson;
        try {
            // An empty body fails with code 7 when the call recorded an IOException, otherwise
            // with code 13.
            if (TextUtils.isEmpty(body)) {
                int errorCode = 13;
                String errorMsg = "Big File Part Fail";
                if (responseBody.getException() instanceof IOException) {
                    errorCode = 7;
                    errorMsg = "Big File Part IOException";
                }
                Logger2.info(TAG, "uploadPart fail, response.body string null, partIndex:" + partIndex + "&& response is:" + responseString + "&& response body string is:" + body);
                return new Pair<>(false, UploadErrorEntityBuilder.create().setErrorCode(errorCode).setErrorMsg(errorMsg).setResCode(responseBody.getResCode()).setResMsg(responseBody.getBody()).setException(responseBody.getException()).setLinkUrl(realUrl).setReplaceUrl(isReplaceHost).build());
            }
            // A body that is not JSON throws here and returns code 8 through the catch below.
            bodyJson = new JSONObject(body);
            // Token and video uploads must echo this index in "uploaded_part_num"; an absent field
            // reads as -1 and fails with code 16.
            if (fileUploadRequest.isTokenUpload() || uploadType == UploadKind.VIDEO_UPLOAD || uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
                int respPartIndex = bodyJson.optInt("uploaded_part_num", -1);
                if (respPartIndex != partIndex) {
                    Logger2.info(TAG, "uploadPart fail, part index error, partIndex:" + partIndex + "&& response is:" + responseString + "&& response body string is:" + body);
                    return new Pair<>(false, UploadErrorEntityBuilder.create().setErrorCode(16).setErrorMsg("Big File Part Fail").setResCode(responseBody.getResCode()).setResMsg(responseBody.getBody()).setException(responseBody.getException()).setLinkUrl(realUrl).setReplaceUrl(isReplaceHost).build());
                }
            } else {
                // Other kinds must return "uploaded_part_num_list" whose first element is this
                // index; an empty list or a different first index gives code 16.
                List partList = JsonFormatUtils.fromJsonList(bodyJson.optString("uploaded_part_num_list"), Integer.class);
                if (partList.size() <= 0 || ((Integer) partList.get(0)).intValue() != partIndex) {
                    Logger2.info(TAG, "uploadPart fail, list error, partIndex:" + partIndex + "&& response is:" + responseString + "&& response body string is:" + body);
                    return new Pair<>(false, UploadErrorEntityBuilder.create().setErrorCode(16).setErrorMsg("Big File Part Fail").setResCode(responseBody.getResCode()).setResMsg(responseBody.getBody()).setException(responseBody.getException()).setLinkUrl(realUrl).setReplaceUrl(isReplaceHost).build());
                }
            }
        } catch (JSONException e) {
            Logger2.error(TAG, "uploadPart.json error:" + e.getMessage() + "&& response is:" + responseString + "&& response body string is:" + body);
            return new Pair<>(false, UploadErrorEntityBuilder.create()
                    .setErrorCode(8)
                    .setErrorMsg("Big File Part JSONException")
                    .setResCode(responseBody.getResCode())
                    .setResMsg(responseBody.getBody())
                    .setException(e)
                    .setLinkUrl(realUrl)
                    .setReplaceUrl(isReplaceHost)
                    .build());
        }
        Logger2.info(TAG, "uploadPart success, partIndex: %d", partIndex);
        // The shared successResult entity is returned for every successful part.
        return new Pair<>(true, successResult);
    }

    /**
     * 通知服务器合并上传
     */
    Pair<String, UploadErrorEntity> completeSplitUpload(FileUploadRequest fileUploadRequest) {
        // Asks the server to merge the uploaded parts and returns the download URL; it is the last
        // network step of both the serial and the parallel part uploads.
        String responseString = "";
        String body = "";
        HttpQuickResponse quickResponse = null;
        String url = "";
        String vid = "";
        boolean isReplaceHost = false;
        String realUrl = "";

        //使用 json 直传
        JSONObject requestBody = new JSONObject();
        try {
            // Same sign rule as the part posts: token and video uploads use the multipart sign
            // from init, other kinds the upload signature.
            if (fileUploadRequest.isTokenUpload() || uploadType == UploadKind.VIDEO_UPLOAD || uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
                requestBody.put("sign", fileUploadRequest.getMultipartSign());
            } else {
                requestBody.put("upload_sign", fileUploadRequest.getSignature());
            }
            if ((uploadType == UploadKind.VIDEO_UPLOAD || uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD)
                    && fileUploadRequest.getExtraParams() != null) {
                requestBody.put("extra_params", fileUploadRequest.getExtraParams());
            }
        } catch (JSONException e) {
            // A body that cannot be built fails with code 8 before the break-point record is
            // touched or any request is sent.
            Logger2.error(TAG, "onUploadComplete, JSONException: %s , return.", e.getMessage());
            return new Pair<>(null, UploadErrorEntityBuilder
                    .create()
                    .setErrorCode(8)
                    .setErrorMsg("Big File Complete JSONException")
                    .setException(e)
                    .build());
        }

        fileUploadRequest.getNetworkEnvironment();
        // Host replacement follows the same IpControl rule, building the complete URL on the
        // replacement host while the Host header carries the unreplaced host name.
        String signUrl = UploadUrlBuilder.getUploadHost(fileUploadRequest, fileUploadRequest.getCustomHost());
        String signHost = signUrl;
        realUrl = signUrl;
        String realHost = UploadUrlBuilder.getRealHost(getHostIpMap(), signUrl);
        Map<String, String> headers = new HashMap<>();
        headers.put("access-control-request-method", "POST");
        headers.put("content-type", "application/json");
        if (shouldReplaceHost(fileUploadRequest.getRetryCount()) && !TextUtils.equals(signHost, realHost)) {
            isReplaceHost = true;
            headers.put("Host", signHost);
            signUrl = UploadUrlBuilder.getCompleteUrlByHost(realHost, fileUploadRequest, uploadType);
        } else {
            signUrl = UploadUrlBuilder.getCompleteUrl(fileUploadRequest, uploadType);
        }
        realUrl = signUrl;
        realUrl = UploadReqUtils.appendSdkParams(realUrl, fileUploadRequest);
        realUrl = UploadReqUtils.handleIpv6Domain(realUrl, fileUploadRequest);
        Logger2.info(TAG, "uploadCompleteUrl: %s, uploadCompleteHeaders: %s, uploadCompleteBody: %s", realUrl, headers.toString(), requestBody.toString());
        QuickCall quickCall = null;
        try {
            quickCall = QuickCall.getBuilder(realUrl)
                    .headers(headers)
                    .body(requestBody.toString())
                    .build();
            // Cancel is checked before registration and before the break-point record is removed,
            // so a cancelled task keeps its record.
            if (fileUploadRequest.getCancelRequested()) {
                Logger2.error(TAG, "Task Is Canceled");
                return new Pair<>(null, UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setLinkUrl(realUrl).setReplaceUrl(isReplaceHost).build());
            } else {
                fileUploadRequest.setQuickCall(quickCall);
                Logger2.info(TAG, "current call type is:" + fileUploadRequest.uploadState);
            }
            // The break-point record is removed before the complete request is sent, so it is gone
            // even when this request then fails.
            if (fileUploadRequest.isEnableBreakPoint()) {
                Logger2.info(TAG, "upload complete remove md5:%s", fileUploadRequest.getFileMd5());
                UploadBreakPointHelper.getInstance().removeBreakPoint(fileUploadRequest.getFileMd5());
            }
            quickResponse = quickCall.execute(Response.class);
            Response responseBody = quickResponse == null ? null : (Response) quickResponse.getBody();
            responseString = responseBody != null ? responseBody.toString() : "";
            body = responseBody != null && responseBody.body() != null ? responseBody.body().string() : "";
            // The URL key depends on the mode: "url" for token and video uploads, "download_url"
            // for other kinds; vid is stored only for the video kinds.
            if (!TextUtils.isEmpty(body)) {
                JSONObject bodyJson = new JSONObject(body);
                if (fileUploadRequest.isTokenUpload()) {
                    url = bodyJson.optString("url", "");
                    vid = "";
                } else if (uploadType == UploadKind.VIDEO_UPLOAD || uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
                    url = bodyJson.optString("url", "");
                    vid = bodyJson.optString("vid", "");
                } else {
                    url = bodyJson.optString("download_url", "");
                    vid = "";
                }
                fileUploadRequest.setDownloadUrl(url);
                if (uploadType == UploadKind.VIDEO_UPLOAD || uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
                    fileUploadRequest.setVid(vid);
                }
            }
            Logger2.info(TAG, "onUploadComplete response string is: %s, response body string is: %s", responseString, body);
            // No URL in the response gives code 17 with the error body or, when that is empty, the
            // raw body.
            if (TextUtils.isEmpty(url)) {
                Logger2.info(TAG, "onUploadComplete response no download url, Big File Complete Fail&& response is:" + responseString + "&& response body string is:" + body);
                return new Pair<>(null, UploadErrorEntityBuilder
                        .create()
                        .setErrorCode(17)
                        .setErrorMsg("Big File Complete Fail")
                        .setResCode(quickResponse == null ? 0 : quickResponse.getCode())
                        .setResMsg(quickResponse == null ? "" : TextUtils.isEmpty(quickResponse.getErrorBody()) ? body : quickResponse.getErrorBody())
                        .setLinkUrl(realUrl)
                        .setReplaceUrl(isReplaceHost)
                        .build());
            } else {
                Logger2.info(TAG, "onUploadComplete success.");
                // Pipeline uploads get no final progress report here; their progress goes through
                // reportPipelineProgress instead.
                if (uploadType != UploadTypes.UploadKind.VIDEO_PIPELINE_UPLOAD) {
                    reportProgress(fileUploadRequest.getUploadSize(), fileUploadRequest.getUploadSize(), fileUploadRequest, true);
                }
                return new Pair<>(url, UploadErrorEntityBuilder
                        .create()
                        .setErrorCode(0)
                        .setErrorMsg("Big File Complete Success")
                        .setResCode(quickResponse == null ? 0 : quickResponse.getCode())
                        .setLinkUrl(realUrl)
                        .setReplaceUrl(isReplaceHost)
                        .build());
            }
        } catch (IOException e) {
            Logger2.error(TAG, "uploadComplete throw IOException: " + e.getMessage() + "&& response is:" + responseString + "&& response body string is:" + body);
            return new Pair<>(null, UploadErrorEntityBuilder
                    .create()
                    .setErrorCode(7)
                    .setErrorMsg("Big File Complete IOException")
                    .setResCode(quickResponse == null ? 0 : quickResponse.getCode())
                    .setResMsg(quickResponse == null ? "" : quickResponse.getErrorBody())
                    .setException(e)
                    .setLinkUrl(realUrl)
                    .setReplaceUrl(isReplaceHost)
                    .build());
        } catch (JSONException e) {
            Logger2.error(TAG, "splitUpload parse response throw JSON exception:" + e.getMessage() + "&& response is:" + responseString + "&& response body string is:" + body);
            return new Pair<>(null, UploadErrorEntityBuilder
                    .create()
                    .setErrorCode(8)
                    .setErrorMsg("Big File Complete JSONException")
                    .setResCode(quickResponse == null ? 0 : quickResponse.getCode())
                    .setResMsg(quickResponse == null ? "" : quickResponse.getErrorBody())
                    .setException(e)
                    .setLinkUrl(realUrl)
                    .setReplaceUrl(isReplaceHost)
                    .build());
        } finally {
            // Releases the call for every exit from the try, including the cancel return and both
            // catch blocks.
            fileUploadRequest.releaseCaller();
        }
    }

    /**
     * pipeline upload, subclasses override it to enable pipeline
     *
     * @param fileUploadRequest request
     * @return result pair
     */
    Pair<String, UploadErrorEntity> startPipelineUpload(FileUploadRequest fileUploadRequest) {
        // This default sends nothing and returns a null URL with the shared success entity;
        // initSplitUpload routes VIDEO_PIPELINE_UPLOAD here, so a subclass handling that kind
        // supplies its own version.
        Logger2.info(TAG, "you must override this method if you want to enable pipeline");
        return new Pair<>(null, successResult);
    }

    /**
     * 记录回调时间并通知监听
     */
    void notifyStart(UploadReq uploadReq) {
        // The current time is recorded as upload offset only when a listener exists, then
        // onPartStart or onStart is called. IMAGE_UPLOAD requires an ImageUploadRequest; every
        // other kind must be a FileUploadRequest.
        if (uploadType == UploadKind.IMAGE_UPLOAD) {
            ImageUploadRequest imageRequest = (ImageUploadRequest) uploadReq;
            PartUploadListener partUploadListener = imageRequest.getPartUploadListener();
            if (partUploadListener != null) {
                uploadReq.setUploadOffset(System.currentTimeMillis());
                partUploadListener.onPartStart(imageRequest);
            }
        } else {
            FileUploadRequest fileUploadRequest = (FileUploadRequest) uploadReq;
            UploadListener uploadListener = fileUploadRequest.getUploadListener();
            if (uploadListener != null) {
                uploadReq.setUploadOffset(System.currentTimeMillis());
                uploadListener.onStart(fileUploadRequest);
            }
        }
    }

    public void reportPipelineProgress(long progress, UploadReq uploadReq) {
        // Only VIDEO_PIPELINE_UPLOAD reports here; progress is the running byte total and the
        // total argument is always 0, so the listener gets no size. Other kinds ignore the call.
        if (uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
            FileUploadRequest fileUploadRequest = (FileUploadRequest) uploadReq;
            UploadListener uploadListener = fileUploadRequest.getUploadListener();
            if (uploadListener != null) {
                Logger2.debug(TAG, "pipeline callback progress: %d", progress);
                uploadListener.onProgress(progress, 0, fileUploadRequest);
            }
        }
    }

    /**
     * 通知进度更新<br>
     * 非最终回调时进度不会回退，且进度达到总长时只回调到 total - 1
     */
    public void reportProgress(long progress, long total, UploadReq uploadReq, boolean isSmallPic) {
        // A zero total returns before any callback, which also keeps the percent computations
        // below away from a zero divisor.
        if (total == 0) {
            Logger2.error(TAG, "totalLength is 0, check error");
            return;
        }

        // Image requests report through PartUploadListener.onPartProgress and all other kinds
        // through UploadListener.onProgress; both branches follow the same rules.
        if (uploadType == UploadKind.IMAGE_UPLOAD) {
            ImageUploadRequest imageUploadRequest = (ImageUploadRequest) uploadReq;
            PartUploadListener uploadListener = imageUploadRequest.getPartUploadListener();
            if (uploadListener != null) {
                // A final report (isSmallPic true) passes progress through unchanged, so it can
                // reach the full total.
                if (isSmallPic) {
                    Logger2.info(TAG, "callback progress percent:" + Math.floor(((double) progress / (double) total) * 100));
                    updateCallbackTime(uploadReq);
                    uploadListener.onPartProgress(progress, total, imageUploadRequest);
                } else {
                    // A non-final value is dropped when updateMaxOffset returns a value above it.
                    // A non-final value at or above total is sent as total - 1, for example 1,000
                    // of 1,000 is sent as 999, so only a final report shows completion.
                    long currentProgress = uploadReq.updateMaxOffset(progress);
                    if (currentProgress > progress) {
                        return;
                    }
                    if (!isSmallPic && progress >= total && total > 0) {
                        long realProgress = total - 1;
                        Logger2.info(TAG, "callback progress percent:" + Math.floor(((double) (realProgress) / (double) total) * 100));
                        updateCallbackTime(uploadReq);
                        uploadListener.onPartProgress(realProgress, total, imageUploadRequest);
                    } else {
                        Logger2.debug(TAG, "callback progress percent:" + Math.floor(((double) progress / (double) total) * 100));
                        updateCallbackTime(uploadReq);
                        uploadListener.onPartProgress(progress, total, imageUploadRequest);
                    }
                }
            }
        } else {
            FileUploadRequest fileUploadRequest = (FileUploadRequest) uploadReq;
            UploadListener uploadListener = fileUploadRequest.getUploadListener();
            if (uploadListener != null) {
                if (isSmallPic) {
                    Logger2.info(TAG, "callback progress percent:" + Math.floor(((double) progress / (double) total) * 100));
                    updateCallbackTime(uploadReq);
                    uploadListener.onProgress(progress, total, fileUploadRequest);
                } else {
                    long currentProgress = uploadReq.updateMaxOffset(progress);
                    if (currentProgress > progress) {
                        return;
                    }
                    if (!isSmallPic && progress >= total && total > 0) {
                        long realProgress = total - 1;
                        Logger2.info(TAG, "callback progress percent:" + Math.floor(((double) (realProgress) / (double) total) * 100));
                        updateCallbackTime(uploadReq);
                        uploadListener.onProgress(realProgress, total, fileUploadRequest);
                    } else {
                        Logger2.debug(TAG, "callback progress percent:" + Math.floor(((double) progress / (double) total) * 100));
                        updateCallbackTime(uploadReq);
                        uploadListener.onProgress(progress, total, fileUploadRequest);
                    }
                }
            }
        }
    }

    /**
     * 通知结束<br>
     * 加锁保证一个任务只回调一次结束
     *
     * @param responseData 业务自定义部分，如 ImageUploadResponse
     */
    void finishTask(UploadErrorEntity errorInfo, UploadReq uploadReq, Object responseData) {
        // The unlocked check skips the lock in the common case; the second check inside the lock
        // makes a thread that passed the first check alongside another return without reporting
        // again.
        if (!uploadReq.getFinishRequested()) {
            String errorMsg;
            // The lock is on UploadFileService.class, shared by every task, and covers only
            // setting the flag, the error entity and the summary; reporting and listener calls run
            // outside it.
            synchronized (UploadFileService.class) {
                if (uploadReq.getFinishRequested()) {
                    return;
                }
                uploadReq.setFinishRequested(true);
                uploadReq.setErrorEntity(errorInfo);
                errorMsg = errorInfo.getSummary();
                Logger2.info(TAG, "callback finish, callbackCustomErrorInfo: %s", errorMsg);
            }
            // Every finish goes to reportCmtError; a cancel, code 18, is also sent to
            // reportMarmotError.
            AbnormalUploadReporter.reportCmtError(uploadReq, errorInfo);
            if (errorInfo.getErrorCode() == 18) {
                // 取消上传时额外上报
                AbnormalUploadReporter.reportMarmotError(uploadReq, errorInfo);
            }
            if (uploadType == UploadKind.IMAGE_UPLOAD) {
                ImageUploadRequest imageUploadRequest = (ImageUploadRequest) uploadReq;
                PartUploadListener uploadListener = imageUploadRequest.getPartUploadListener();
                if (uploadListener != null) {
                    // Every finish, whatever its error code, goes to onPartFinish or onFinish.
                    // responseData must be an ImageUploadResponse for images and a String
                    // otherwise, or the cast fails.
                    uploadListener.onPartFinish(errorInfo.getErrorCode(), errorMsg, imageUploadRequest, (ImageUploadResponse) responseData);
                }
            } else {
                // For requests whose uploadType field is 1 with break-point resume on, releaseMd5
                // is called for the file MD5 before the listener is told.
                if (uploadReq.uploadType == 1) {
                    FileUploadRequest fileUploadRequest = (FileUploadRequest) uploadReq;
                    if (fileUploadRequest.isEnableBreakPoint()) {
                        UploadBreakPointHelper.getInstance().releaseMd5(fileUploadRequest.getFileMd5());
                    }
                }
                // Every non-image kind is cast to FileUploadRequest here.
                FileUploadRequest fileUploadRequest = (FileUploadRequest) uploadReq;
                UploadListener uploadListener = fileUploadRequest.getUploadListener();
                if (uploadListener != null) {
                    uploadListener.onFinish(errorInfo.getErrorCode(), errorMsg, fileUploadRequest, (String) responseData);
                }
            }
        }
    }

    /**
     * 设置上传类型
     */
    abstract void initUploadType();


    /**
     * These accessors read UploadConfig on every call; nothing is cached in the task.
     */
    Map<String, List<String>> getHostIpMap() {
        return UploadConfig.getInstance().getReplaceIpMap();
    }

    Map<String, List<String>> getExcludeExifMap() {
        return UploadConfig.getInstance().getExcludeExifMap();
    }

    Map<String, List<String>> getEnableBreakPointMap() {
        return UploadConfig.getInstance().getEnableBreakPointMap();
    }

    Map<String, List<String>> getExcludeMultiPointMap() {
        return UploadConfig.getInstance().getExcludeMultiPointMap();
    }

    boolean isParallelUploadEnabled() {
        return UploadConfig.getInstance().isConfirmUploadParallel();
    }

    boolean isQuickUploadEnabled() {
        return UploadConfig.getInstance().isSupportMultiPoint();
    }

    boolean isBreakPointEnabled() {
        return UploadConfig.getInstance().isSupportBreakPoint();
    }

    boolean isCheckExifEnabled() {
        return UploadConfig.getInstance().isEnableUploadCheckExif();
    }

    /**
     * The retry count is passed straight to IpControl, whose answer decides whether the upload
     * steps swap in a replacement host for that attempt.
     */
    boolean shouldReplaceHost(int retryCount) {        // 为第几次
        return IpControl.getInstance().isReplaceIpAvailable(retryCount);
    }

    /**
     * uploadOffset holds the time of the last callback or of notifyStart, and chunkOffset the
     * longest gap seen between callbacks. Starting at 1,000 ms with callbacks at 1,300 and 1,800,
     * the gaps are 300 and 500, so chunkOffset ends at 500.
     */
    void updateCallbackTime(UploadReq uploadReq) {
        long currentTime = System.currentTimeMillis();
        long duration = currentTime - uploadReq.getUploadOffset();
        Logger2.debug(TAG, "currentCallbackProgressTime:%d, lastMaxCallbackProgressTime:%d", duration, uploadReq.getChunkOffset());
        uploadReq.setChunkOffset(Math.max(duration, uploadReq.getChunkOffset()));
        uploadReq.setUploadOffset(currentTime);
    }
}
