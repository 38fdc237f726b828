/*
 * Runs one image upload synchronously on the caller's thread through a single shared instance.
 * uploadImage sets the request's flags (direct upload, mogr, token mode), validates the input and
 * records its size, and may look up an endpoint host. It then calls either the multipart form
 * builder or the avatar JSON builder, retrying both the lookup and the upload while one shared
 * retry counter stays under the request's maximum. Each builder fetches a signature when the
 * request is not in token mode, assembles headers, body and URL, and executes the HTTP call with
 * rescaled progress. Each builder then parses the JSON reply into an ImageUploadResponse. The
 * ImageUploadRequest carries all state between these steps, including retry count, signature,
 * access token, call handle and EXIF findings, and every return from uploadImage is preceded by
 * finishTask.
 */
package com.valdanor.pinduoduo.common.upload.task;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.checksum.AbnormalUploadReporter;
import com.valdanor.pinduoduo.common.upload.checksum.ImageExifUtils;
import com.valdanor.pinduoduo.common.upload.checksum.UploadReqUtils;
import com.valdanor.pinduoduo.common.upload.checksum.UploadUrlBuilder;
import com.valdanor.pinduoduo.common.upload.config.UploadConfig;
import com.valdanor.pinduoduo.common.upload.type.UploadTypes;
import com.valdanor.pinduoduo.upload.FeatureFlags;
import com.valdanor.pinduoduo.upload.core.Call;
import com.valdanor.pinduoduo.upload.core.ProgressListener;
import com.valdanor.pinduoduo.upload.core.http.HttpRequest;
import com.valdanor.pinduoduo.upload.core.http.HttpResponseBody;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片上传任务（单例），同步执行上传
 */

public class ImageUploadTask extends BaseUploadTask {
    /**
     * The constructor relies on initUploadType() to set the upload type, which this class fixes to
     * image upload.
     */
    private ImageUploadTask( ) {
        initUploadType();
    }

    /**
     * Returns the one instance held by Holder; the JVM creates it when Holder is first
     * initialised, and class initialisation guarantees that creation happens once even under
     * concurrent calls.
     */
    public static ImageUploadTask getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Called from the private constructor, so uploadType is set before any upload runs; getUrlSign
     * and the URL builders read it when forming the request.
     */
    @Override
    void initUploadType() {
        uploadType = UploadTypes.UploadKind.IMAGE_UPLOAD;
    }

    /**
     * 同步上传图片，失败时按重试次数重试
     */
    public ImageUploadResponse uploadImage(final ImageUploadRequest baseRequest) {
        //是否使用上传前缀：AB开关开启或上传host在强制列表中
        boolean isAbEnableUploadApiPrefix = UploadConfig.getInstance().isEnableUploadApiPrefix();
        // Direct upload is on when the remote switch is on or the request's host appears in the
        // configured prefix list; a null list or an empty host leaves only the switch deciding.
        // Example: switch off and host listed gives true, switch off and host empty gives false.
        List<String> prefixList = UploadConfig.getInstance().getUploadPrefixList();
        boolean isForceUploadPrefix = false;
        if (prefixList != null) {
            if (!(TextUtils.isEmpty(baseRequest.getUploadHost())) && prefixList.contains(baseRequest.getUploadHost())) {
                isForceUploadPrefix = true;
            }
        }
        baseRequest.setDirectUpload(isAbEnableUploadApiPrefix || isForceUploadPrefix);
        //mogr的操作
        boolean isMogrOperation = UploadConfig.getInstance().isEnableUseMogrOperation();
        // The mogr switch is only stored on the request here, for later steps to read.
        baseRequest.setEnableUseMogrOperation(isMogrOperation);
        Logger2.info("Galerie.Upload.UploadImageTask","syncImageUpload start: %s, isAbEnableUploadApiPrefix:%b, isForceUploadPrefix:%b, isMogrOperation:%b",baseRequest.toString(),isAbEnableUploadApiPrefix,isForceUploadPrefix,isMogrOperation);

        //标记开始时间.
        baseRequest.setStartTime(System.currentTimeMillis());

        //通知开始上传
        notifyStart(baseRequest);
        // 判断字节流上传还是文件上传
        boolean isByteFile = baseRequest.getImageBytes() != null && baseRequest.getImageBytes().length > 0;
        // A non-empty byte array takes precedence over the file path: with bytes present the file
        // is never measured, and validateTask receives false instead of true.
        if (!isByteFile) {
            //验证请求是否合法，并读取文件长度
            UploadErrorEntity errorEntity = validateTask(baseRequest, true);
            // A validation failure is reported, finished and returned as null before any network
            // call; invalid input is never retried.
            if (errorEntity != null) {
                AbnormalUploadReporter.reportMarmotError(baseRequest, errorEntity);
                finishTask(errorEntity, baseRequest, null);
                return null;
            }
            String localImagePath = baseRequest.getFilePath();
            // The recorded size is the file's length on disk and becomes the total for every
            // progress report in the upload methods.
            long imageFLen = new File(localImagePath).length();
            Logger2.info("Galerie.Upload.UploadImageTask","image file size:%d", imageFLen);
            baseRequest.setUploadSize(imageFLen);
       } else {
            //验证请求是否合法
            UploadErrorEntity errorEntity = validateTask(baseRequest, false);
            if (errorEntity != null) {
                AbnormalUploadReporter.reportMarmotError(baseRequest, errorEntity);
                finishTask(errorEntity, baseRequest, null);
                return null;
            }
            // For byte input the upload size is the array length; a 2048-byte array reports
            // progress up to 2048.
            long imageFLen = baseRequest.getImageBytes().length;
            Logger2.info("Galerie.Upload.UploadImageTask","image file byte size:%d",imageFLen);
            baseRequest.setUploadSize(imageFLen);
        }
        //满足条件时使用AccessToken免签名上传
        if(TextUtils.equals(baseRequest.getAuthType(), "3") && !TextUtils.isEmpty(baseRequest.getAccessTokenValue()) &&
                !baseRequest.hasLocalPath() && baseRequest.getUploadKind() == null) {
            // Token mode needs all four conditions: auth type "3", a non-empty access token, no
            // local path and no upload kind. Because the upload kind must be null, the avatar path
            // never runs in this mode and so always asks for a signature.
            baseRequest.setResumable(true);
            Logger2.info("Galerie.Upload.UploadImageTask","upload no signature");
        } else {
            // Any other combination uses the signed path, where each attempt requests a fresh
            // signature.
            baseRequest.setResumable(false);
            Logger2.info("Galerie.Upload.UploadImageTask","upload need signature");
        }
        //多端流量分配
        boolean isAllowMultiSet = false;
        // Endpoint lookup is allowed only when the exclude map exists, it has an
        // "exclude_multi_point" list, and that list does not contain the request's bucket tag; a
        // missing map or missing list disables it.
        if (getExcludeMultiPointMap() != null) {
            List<String> excludeList = getExcludeMultiPointMap().get("exclude_multi_point");
            if ((excludeList != null && !excludeList.contains(baseRequest.getBucketTag()))) {
                isAllowMultiSet = true;
            }
        }
        // A host already set on the request is never replaced, because the lookup runs only when
        // the host is empty.
        if (isQuickUploadEnabled() && isAllowMultiSet && baseRequest.getSupportMultiSet() && TextUtils.isEmpty(baseRequest.getUploadHost())) {

            Pair<String, UploadErrorEntity> endPoint = requestEndpoint(baseRequest);
            // The lookup is retried only while it returns an empty host together with an error; an
            // empty host without an error ends the loop and leaves the host unset. Each retry
            // bumps the counter the upload loop also uses, so with a maximum of 3 and two lookup
            // retries the upload gets just one retry.
            while (TextUtils.isEmpty(endPoint.first) && endPoint.second != null) {
                AbnormalUploadReporter.reportMarmotError(baseRequest, endPoint.second);
                // A lookup failure ends the task once the counter reaches the maximum or
                // cancellation was requested; the last lookup error becomes the task's error.
                if (baseRequest.getRetryCount() >= baseRequest.getMaxRetryCount() || baseRequest.getCancelRequested()) {
                    finishTask(endPoint.second, baseRequest, null);
                    return null;
                }
                baseRequest.incrementRetryCount();
                Logger2.info("Galerie.Upload.UploadImageTask","endpoint Retry Time: %s",baseRequest.getRetryCount());
                endPoint = requestEndpoint(baseRequest);
            }
            if (!TextUtils.isEmpty(endPoint.first)) {
                baseRequest.setUploadHost(endPoint.first);
            }
        }
        Pair<ImageUploadResponse, UploadErrorEntity> resultPair;
        // The upload kind selects the builder: null uses the multipart form upload, any other
        // value the avatar JSON upload, and the same choice is repeated on every retry.
        if (baseRequest.getUploadKind() == null) {
            resultPair = buildRequestAndUpload(baseRequest);
        } else {
            resultPair = uploadAvaTar(baseRequest);
        }
        // An attempt counts as failed when it returns no response and an error; each failure is
        // reported before the retry decision. Chunked requests are never retried here. A retry
        // rebuilds the whole request, so it sees state left by the previous attempt, such as a
        // token refreshed after a 424 reply and the higher retry count that shouldReplaceHost
        // reads.
        while (resultPair.first == null && resultPair.second != null) {
            AbnormalUploadReporter.reportMarmotError(baseRequest, resultPair.second);
            if (baseRequest.getRetryCount() >= baseRequest.getMaxRetryCount() || baseRequest.getCancelRequested() || baseRequest.getChunked()) {
                finishTask(resultPair.second, baseRequest, null);
                return null;
            }
            baseRequest.incrementRetryCount();
            Logger2.info("Galerie.Upload.UploadImageTask","image upload Retry Time: %s", baseRequest.getRetryCount());
            if (baseRequest.getUploadKind() == null) {
                resultPair = buildRequestAndUpload(baseRequest);
            } else {
                resultPair = uploadAvaTar(baseRequest);
            }
        }
        // On success the builders return their own code-0 entity, so successResult is used only
        // when the returned entity is null.
        if (resultPair.first != null) {
            finishTask((resultPair.second == null) ? successResult : resultPair.second, baseRequest, resultPair.first);
            return resultPair.first;
        } else {
            finishTask((resultPair.second == null) ? successResult : resultPair.second, baseRequest, null);
            return null;
        }
    }

    /**
     * 构建header与表单参数，生成multipart请求并上传
     */
    private Pair<ImageUploadResponse, UploadErrorEntity> buildRequestAndUpload(final ImageUploadRequest baseRequest) {
        //1、非续传方式需先申请上传签名
        if (!baseRequest.getResumable()) {
            // Every non-resumable attempt asks for a new signature. An empty result aborts this
            // attempt with the signature error. The signature is later sent as upload_sign.
            Pair<String, UploadErrorEntity> tokenResult = requestSignature(baseRequest);
            if (TextUtils.isEmpty(tokenResult.first)) {
                return new Pair<>(null, tokenResult.second);
            }
            baseRequest.setSignature(tokenResult.first);
        }

        //2、准备请求参数
        String imageLocalPath = baseRequest.getFilePath();
        // The media type also supplies the extension of a generated file name below.
        String mediaType = baseRequest.getMediaType();
        // baseUrl is the logical host; it is compared with the resolved host below and reused as
        // the Host header when a mapped address is used.
        String baseUrl = UploadUrlBuilder.getUploadHost(baseRequest, baseRequest.getUploadHost());
        Map<String, String> tokenMap = baseRequest.getHeaders();
        HashMap<String, String> uploadHeaders = new HashMap<>();
        // The multipart Content-Type is put first, so a caller header with the same key replaces
        // it; the headers added later in this method (Host, anti-token, User-Agent) replace caller
        // values instead.
        uploadHeaders.put("Content-Type", "multipart/form-data; boundary=---011000010111000001101001");
        if (tokenMap != null && !tokenMap.isEmpty()) {
            for (String key : tokenMap.keySet()) {
                uploadHeaders.put(key, tokenMap.get(key));
            }
        }
        HashMap<String, String> uploadBodyMap = new HashMap<>();
        // getUrlSign may return null, in which case no sign field is sent; otherwise its pair
        // becomes one form field named by first with value second.
        Pair<String,String> signPair = UploadReqUtils.getUrlSign(baseRequest,uploadType);
        if(signPair != null) {
            uploadBodyMap.put(signPair.first,signPair.second);
        }
        // Extra info entries are serialised into one JSON object sent as ext_info; a JSONException
        // abandons this attempt with code 8 before any network call.
        if (!MapUtils.isEmpty(baseRequest.getExtraInfo())) {
            JSONObject ext_info = new JSONObject();
            try {
                for (String key : baseRequest.getExtraInfo().keySet()) {
                    ext_info.put(key, baseRequest.getExtraInfo().get(key));
                }
            } catch (JSONException e) {
                Logger2.error("Galerie.Upload.UploadImageTask","ImageUpload JsonException: %s , return.", e.getMessage());
                UploadErrorEntity errorEntity1 = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Image JSONException").setException(e).build();
                return new Pair<>(null, errorEntity1);
            }
            uploadBodyMap.put("ext_info", ext_info.toString());
        }
        // Token mode authenticates with the AccessToken header plus the bucket tag, while signed
        // mode sends the signature fetched at the start of this method as upload_sign; a request
        // never sends both.
        if(baseRequest.getResumable()) {
            uploadHeaders.put("AccessToken", baseRequest.getAccessTokenValue());
            uploadBodyMap.put("bucket_tag", baseRequest.getBucketTag());
        } else {
            uploadBodyMap.put("upload_sign", baseRequest.getSignature());
        }
        uploadBodyMap.put("url_width_height", String.valueOf(baseRequest.getUrlWidthHeight()));
        // With no image operation neither processing field set is sent and the request's upload
        // mode is left unchanged.
        if (baseRequest.getImageOperation()!= null){
            // 判断使用Mogr方式还是基础方式
            if (baseRequest.getResumable() || baseRequest.isUseMogr()){
                try {
                    JSONObject rule = new JSONObject();
                    rule.put("rule",baseRequest.getImageOperation().getStyleParams());
                    String suffix = baseRequest.getImageOperation().getFormatSuffix();
                    if (!TextUtils.isEmpty(suffix)){
                        rule.put("suffix",suffix);
                    }
                    JSONArray rules = new JSONArray();
                    rules.put(rule);

                    JSONObject picOperations = new JSONObject();
                    picOperations.put("rules",rules);
                    picOperations.put("original_needed",baseRequest.getImageOperation().getKeepRatio());

                    uploadBodyMap.put("pic_operations",picOperations.toString());
                    baseRequest.setUploadMode(UploadTypes.UploadMode.MOGR_TYPE.getValue());
                }catch (JSONException e){
                    Logger2.error("Galerie.Upload.UploadImageTask","ImageUpload MOGJsonException: %s , return.", e.getMessage());
                    UploadErrorEntity errorEntity2 = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Image JSONException").setException(e).build();
                    return new Pair<>(null, errorEntity2);
                }
            }else {
                // The basic form sends processing parameters and suffix as two separate fields,
                // each only when non-empty, and marks the upload mode as base.
                String imageOpParams = baseRequest.getImageOperation().buildProcessParams();
                if (!TextUtils.isEmpty(imageOpParams)) {
                    uploadBodyMap.put("image_op_params", imageOpParams);
                }
                String imageOpFileSuffix = baseRequest.getImageOperation().getFormatSuffix();
                if (!TextUtils.isEmpty(imageOpFileSuffix)) {
                    uploadBodyMap.put("image_op_file_suffix", imageOpFileSuffix);
                }
                baseRequest.setUploadMode(UploadTypes.UploadMode.BASE_TYPE.getValue());
            }
        }
        Logger2.info("Galerie.Upload.UploadImageTask","ImageUpload BodyMap : %s", uploadBodyMap);
        // The default path comes from the URL builder; it is swapped for a host-map based path
        // below when replacement applies.
        String uploadRequestPath = UploadUrlBuilder.getFileUploadUrl(baseRequest, uploadType);
        String uploadHost = UploadUrlBuilder.getRealHost(getHostIpMap(), baseUrl);
        boolean isReplaceIp = false;
        // Replacement needs three things: shouldReplaceHost accepts the current retry count, the
        // host-IP map resolves baseUrl to something different, and verification is off. baseUrl
        // then stays in the Host header while the path targets the mapped host, and isReplaceIp is
        // copied into every result entity executeUpload builds.
        if (shouldReplaceHost(baseRequest.getRetryCount()) && !TextUtils.equals(uploadHost, baseUrl) && !baseRequest.getEnableVerify()) {
            uploadHeaders.put("Host", baseUrl);
            uploadRequestPath = UploadUrlBuilder.getFileUploadUrlByHost(getHostIpMap(), baseUrl, uploadType,baseRequest);
            isReplaceIp = true;
        }
        // SDK parameters are appended before the IPv6 handling, and the anti-token is computed
        // from the finished URL; moving the token step earlier would compute it over a URL that is
        // not the one sent.
        String appendSdkParams = UploadReqUtils.appendSdkParams(uploadRequestPath, baseRequest);
        //Ipv6 优化
        String uploadUrl = UploadReqUtils.handleIpv6Domain(appendSdkParams,baseRequest);
        String antiToken = UploadReqUtils.getAntiToken(baseRequest, uploadUrl);
        if (!TextUtils.isEmpty(antiToken)) {
            uploadHeaders.put("anti-token", antiToken);
        }
        // User-Agent always comes from getUaInfo, overriding any caller header under the same key.
        uploadHeaders.put("User-Agent", UploadReqUtils.getUaInfo());
        Logger2.info("Galerie.Upload.UploadImageTask","Image uploadUrl: %s, uploadHeaders: %s", uploadUrl ,uploadHeaders);

        //3、构建上传请求
        HttpRequest uploadRequest;
        // 判断是否是字符流进行上传
        if (baseRequest.getImageBytes() != null && baseRequest.getImageBytes().length > 0) {
            // With bytes and no source name, a name is built from a hyphen-free UUID plus the
            // media subtype: "image/jpeg" gives 32 hex characters followed by "_image.jpeg". A
            // media type without a slash has indexOf -1, so the whole type becomes the extension.
            String uploadImageName = baseRequest.getSourceName();
            if (TextUtils.isEmpty(uploadImageName)) {
                uploadImageName = UUID.randomUUID().toString().replaceAll("-", "") + "_image." + mediaType.substring(mediaType.indexOf("/") + 1);
            }

            Logger2.info("Galerie.Upload.UploadImageTask","image file name: %s", uploadImageName);
            // Byte uploads pass an empty path with the bytes; the file branch passes the path with
            // null bytes and also uses the path as the form file name.
            uploadRequest = HttpRequest.HttpRequestBuilder.create().setMediaType(mediaType).
                    setFileField("image", uploadImageName).
                    setHeaders(uploadHeaders).
                    setParams(uploadBodyMap).
                    setFileData("", baseRequest.getImageBytes())
                    .setUrl(uploadUrl).build();
        } else {
            uploadRequest = HttpRequest.HttpRequestBuilder.create().setMediaType(mediaType).
                    setFileField("image", imageLocalPath).
                    setHeaders(uploadHeaders).
                    setParams(uploadBodyMap).
                    setFileData(imageLocalPath, null).
                    setUrl(uploadUrl).build();
        }
        // The pair holds a response only when the reply carries a non-empty url; otherwise it
        // holds just an error entity.
        return executeUpload(baseRequest, uploadRequest, uploadUrl, isReplaceIp);
    }

    /**
     * 执行上传任务
     * @param baseRequest 上传参数
     * @param uploadRequest 上传请求体
     * @param uploadUrl 上传url
     * @param isReplaceIp 是否替换ip
     * @return 返回上传结果
     */
    @SuppressWarnings("unchecked")
    private Pair<ImageUploadResponse, UploadErrorEntity> executeUpload(final ImageUploadRequest baseRequest,
                                                                       HttpRequest uploadRequest, String uploadUrl,
                                                                       boolean isReplaceIp){
        HttpResponseBody response;
        // 限速
        Map<String,String> callExtraParams = new HashMap<>();
        // A speed limit of zero or less sends no extra parameters at all; a positive value such as
        // 200 is passed as speedLimit "200".
        if(baseRequest.getSpeedLimitKB() <= 0){
            callExtraParams = null;
        } else {
            callExtraParams.put("speedLimit", String.valueOf(baseRequest.getSpeedLimitKB()));
        }
        Call<HttpResponseBody> httpCall;
        // With verification on, the call gets the SHA list map for the domain pattern; host
        // replacement never applies then, because buildRequestAndUpload requires verification to
        // be off before swapping hosts.
        if(baseRequest.getEnableVerify()){
            httpCall = FeatureFlags.getInstance().newCall(uploadRequest,UploadReqUtils.getShaListMap("*.shop.example"),GalerieService.getInstance().getDns(),callExtraParams);
        } else {
            httpCall = FeatureFlags.getInstance().newCall(uploadRequest, GalerieService.getInstance().getDns(),callExtraParams);
        }

        // The call is stored on the request before the cancel flag is read and released right
        // after execute returns; a cancel already requested here returns code 18 without sending
        // anything.
        baseRequest.setCaller(httpCall);
        Logger2.info("Galerie.Upload.UploadImageTask","current call type is:" + baseRequest.uploadState + " current taskCanceled is:" + baseRequest.getCancelRequested());
        if (baseRequest.getCancelRequested()) {
            Logger2.error("Galerie.Upload.UploadImageTask","Task Is Canceled");
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setLinkUrl(uploadUrl).setReplaceUrl(isReplaceIp).build();
            return new Pair<>(null, errorEntity);
        }
        //负责文件读取，请求响应和请求解析
        response = httpCall.execute(new ProgressListener() {
            @Override
            public void onProgress(long current, long total) {
                long realCurrent = UploadReqUtils.multiplyDivide(current,total,baseRequest.getUploadSize());
                Logger2.debug("Galerie.Upload.UploadImageTask","upload file origin progress/total: " + current + "/" + total + " realCallback progress/total: " + realCurrent + "/" + baseRequest.getUploadSize());
                reportProgress(realCurrent, baseRequest.getUploadSize(), baseRequest, false);
            }
        });
        baseRequest.releaseCaller();
        // 返回424时从外层获取新Token，供重试使用
        if (response.getHttpCode() ==  424) {
            String accessToken = GalerieService.getInstance().getGalerieInnerImpl().getAccessToken();
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.equals(baseRequest.getAccessTokenValue(), accessToken)) {
                Logger2.info("Galerie.Upload.UploadImageTask", "response code 424, fresh new token received");
                baseRequest.setAccessTokenValue(accessToken);
            }
        }
        String responseStr = "" ;
        if (response != null){
            responseStr = response.toString();
        }
        String responseBodyStr = "";
        if(response != null && response.getBody() != null){
            responseBodyStr = response.getBody();
        }
        Logger2.info("Galerie.Upload.UploadImageTask","get image upload response string is: %s, response body string is: %s",responseStr,responseBodyStr);
        //按请求方式解析响应
        String resultUrl = "";
        // With an empty body the response stays null and resultUrl empty, which leads to the
        // failure branch below rather than a parse error.
        ImageUploadResponse imageResponse = null;
        try {
            if(!TextUtils.isEmpty(responseBodyStr)) {
                JSONObject jsonObject = new JSONObject(responseBodyStr);
                // The reply layout depends on the mode: token mode nests dimensions, etag and size
                // under image_info and processed results under processed_urls, while signed mode
                // has flat width, height, etag, url and processed_url fields and no size.
                if(baseRequest.getResumable()) {
                    String imageUrl = jsonObject.optString("url");
                    JSONObject imageInfo = jsonObject.optJSONObject("image_info");
                    // A missing image_info gives zero dimensions and size and an empty etag, not
                    // an error.
                    long width = imageInfo != null ? imageInfo.optLong("width") : 0;
                    long height= imageInfo != null ? imageInfo.optLong("height") : 0;
                    String eTag = imageInfo != null ? imageInfo.optString("etag") : "";
                    long size = imageInfo != null ? imageInfo.optLong("size") : 0L;
                    long processedWidth = 0;
                    long processedHeight = 0;
                    long processedSize = 0;
                    String processedImageUrl = "";
                    JSONArray processedUrls = jsonObject.optJSONArray("processed_urls");
                    // Only the first processed entry is read; it is fetched as a string and parsed
                    // again as an object, and a failure there ends in the code-8 branch below.
                    if (processedUrls != null && processedUrls.length() != 0){
                        JSONObject processedInfo =  new JSONObject(processedUrls.getString(0));
                        processedImageUrl = processedInfo.optString("url","");
                        JSONObject processedImage = processedInfo.optJSONObject("image_info");
                        processedSize = processedImage != null ? processedImage.optLong("size") : 0L;
                        processedWidth = processedImage != null ? processedImage.optLong("width") : 0;
                        processedHeight= processedImage != null ? processedImage.optLong("height") : 0;
                    }
                    imageResponse = ImageUploadResponse.ImageUploadResponseBuilder.create().setUrl(imageUrl).setWidth(width).setHeight(height).setETag(eTag).setSize(size).setProcessedHeight(processedHeight).setProcessedWidth(processedWidth).setProcessedSize(processedSize).setProcessedUrl(processedImageUrl).build();
                    resultUrl = imageUrl;
                }else {
                    long width = jsonObject.optLong("width");
                    long height = jsonObject.optLong("height");
                    String eTag = jsonObject.optString("etag");
                    String imageUrl = jsonObject.optString("url");
                    String processedImageUrl = jsonObject.optString("processed_url");
                    imageResponse = ImageUploadResponse.ImageUploadResponseBuilder.create().setUrl(imageUrl).setWidth(width).setHeight(height).setETag(eTag).setProcessedUrl(processedImageUrl).build();
                    resultUrl = imageUrl;
                }
            }
        } catch (JSONException e) {
            // Malformed JSON yields code 8 carrying the reply's code, body and exception, so
            // uploadImage's loop treats it like any other failed attempt.
            Logger2.error("Galerie.Upload.UploadImageTask","ImageUpload JsonException && response string is:" + responseStr);
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Image JSONException").setResCode(response.getResCode()).setResMsg(response.getBody()).setException(response.getException()).setLinkUrl(uploadUrl).setReplaceUrl(isReplaceIp).build();
            return new Pair<>(null, errorEntity);
        }
        // The url decides success, not the HTTP status: an empty url fails with code 7 when the
        // transport reported an IOException and 13 otherwise. Example: a 200 reply whose JSON
        // lacks url, with no exception, gives code 13.
        if (TextUtils.isEmpty(resultUrl)){
            int errorCode;
            String errorMsg;
            if (response.getException() instanceof IOException) {
                errorCode = 7;
                errorMsg = "Image IOException";
            } else {
                errorCode = 13;
                errorMsg = "Image Fail";
            }
            Logger2.info("Galerie.Upload.UploadImageTask","ImageUpload responseBody url is null && response string is:" + responseStr);
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(errorCode).setErrorMsg(errorMsg).setResCode(response.getResCode()).setResMsg(response.getBody()).setException(response.getException()).setLinkUrl(uploadUrl).setReplaceUrl(isReplaceIp).build();
            return new Pair<>(null, errorEntity);
        }
        //收集敏感信息
        if(isCheckExifEnabled()){
            List<String> excludeList = new ArrayList<>();
            if(getExcludeExifMap() != null) {
                // The exclude list comes from the "exclude_exif" entry of the exclude-exif map.
                // It stays empty when that map is absent.
                excludeList = getExcludeExifMap().get("exclude_exif");
            }
            // Bytes are scanned when present, otherwise the file at the request's path, matching
            // the source that was uploaded.
            if(baseRequest.getImageBytes() != null && baseRequest.getImageBytes().length > 0){
                Map<String,String> exifMap = ImageExifUtils.getExifFromBytes(baseRequest.getImageBytes(),excludeList);
                if (exifMap != null){
                    baseRequest.setExifChecked(true);
                    if (exifMap.size() > 0) {
                        baseRequest.setSensitive(true);
                        String exifStr = exifMap.toString();
                        Logger2.info("Galerie.Upload.UploadImageTask","sensitive exifStr:%s", exifStr);
                        baseRequest.setExifInfo(exifStr);
                    }
                }
            }else {
                Map<String,String> exifMap = ImageExifUtils.getExifFromPath(baseRequest.getFilePath(),excludeList);
                if (exifMap != null){
                    baseRequest.setExifChecked(true);
                    if(exifMap.size() > 0){
                        baseRequest.setSensitive(true);
                        String exifStr = exifMap.toString();
                        Logger2.info("Galerie.Upload.UploadImageTask","sensitive exifStr:%s",exifStr);
                        baseRequest.setExifInfo(exifStr);
                    }
                }
            }
        }
        // Progress is forced to full with the final flag set, even if the transport's last
        // callback stopped short.
        reportProgress(baseRequest.getUploadSize(), baseRequest.getUploadSize(), baseRequest, true);
        // This code-0 entity travels with the response, so uploadImage passes it to finishTask
        // instead of successResult.
        UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(0).setErrorMsg("Image Upload Success").setResCode(response.getResCode()).setLinkUrl(uploadUrl).setReplaceUrl(isReplaceIp).build();
        return new Pair<>(imageResponse, errorEntity);
    }

    /**
     * Sends the avatar upload as a JSON body holding the image as a data URI, handling the
     * AVA_TAR_IMAGE kind. Since token mode is never set when an upload kind is present, the
     * signature branch below always runs.
     */
    private Pair<ImageUploadResponse, UploadErrorEntity> uploadAvaTar(final ImageUploadRequest baseRequest){
        //1、非续传方式需先申请上传签名
        if (!baseRequest.getResumable()) {
            Pair<String, UploadErrorEntity> tokenResult = requestSignature(baseRequest);
            if (TextUtils.isEmpty(tokenResult.first)) {
                return new Pair<>(null, tokenResult.second);
            }
            baseRequest.setSignature(tokenResult.first);
        }
        //2、准备请求参数
        String mediaType = baseRequest.getMediaType();
        String baseUrl = UploadUrlBuilder.getUploadHost(baseRequest, baseRequest.getUploadHost());
        //准备header头
        HashMap<String, String> uploadHeaders = new HashMap<>();
        Map<String, String> tokenMap = baseRequest.getHeaders();
        if (tokenMap != null && !tokenMap.isEmpty()) {
            for (String key : tokenMap.keySet()) {
                uploadHeaders.put(key, tokenMap.get(key));
            }
        }

        String uploadRequestPath = UploadUrlBuilder.getFileUploadUrl(baseRequest, uploadType);
        String uploadHost = UploadUrlBuilder.getRealHost(getHostIpMap(), baseUrl);

        boolean isReplaceIp = false;
        // Same host-replacement rule as the multipart upload, including the requirement that
        // verification is off.
        if (shouldReplaceHost(baseRequest.getRetryCount()) && !TextUtils.equals(uploadHost, baseUrl) && !baseRequest.getEnableVerify()) {
            uploadHeaders.put("Host", baseUrl);
            uploadRequestPath = UploadUrlBuilder.getFileUploadUrlByHost(getHostIpMap(), baseUrl, uploadType,baseRequest);
            isReplaceIp = true;
        }
        String appendSdkParams = UploadReqUtils.appendSdkParams( uploadRequestPath, baseRequest);
        //Ipv6 优化
        String uploadUrl = UploadReqUtils.handleIpv6Domain(appendSdkParams,baseRequest);
        String antiToken = UploadReqUtils.getAntiToken(baseRequest, uploadUrl);
        if (!TextUtils.isEmpty(antiToken)) {
            uploadHeaders.put("anti-token", antiToken);
        }

        uploadHeaders.put("User-Agent", UploadReqUtils.getUaInfo());
        Logger2.info("Galerie.Upload.UploadImageTask","Image uploadUrl: %s, uploadHeaders: %s", uploadUrl ,uploadHeaders);
        HttpRequest uploadRequest = HttpRequest.HttpRequestBuilder.create().build();
        //3、按上传类型构建请求
        String uploadImageUrl = "";
        switch (baseRequest.getUploadKind()){
            case AVA_TAR_IMAGE:
                Logger2.info("Galerie.Upload.UploadImageTask","ava tar image");
                // Only the byte array feeds the payload; the image field is a data URI, so a PNG
                // yields "data:image/png;base64," followed by the encoded bytes. An encoding
                // failure is logged and sends an empty payload after the comma instead of
                // aborting.
                JSONObject jsonInfo = new JSONObject();
                String jsonInfoStr;
                try {
                    byte[] image = baseRequest.getImageBytes();
                    String base64Data;
                    try{
                        base64Data = Base64.encodeToString(image, Base64.DEFAULT);
                    }catch (Exception e) {
                        Logger2.error("Galerie.Upload.UploadImageTask","encode failed:%s",e.toString());
                        base64Data = "";
                    }
                    jsonInfo.put("image", "data:" + mediaType + ";base64," + base64Data);
                    jsonInfo.put("upload_sign", baseRequest.getSignature());
                    jsonInfoStr = jsonInfo.toString();
                    Logger2.debug("Galerie.Upload.UploadImageTask","ImageUpload jsonInfoStr : %s", jsonInfoStr);
                } catch (JSONException e) {
                    Logger2.error("Galerie.Upload.UploadImageTask","ImageUpload AVA_TAR_IMAGE Exception:%s", e.toString());
                    // A JSON failure here returns code 8 with an empty link URL, unlike the later
                    // failures, which carry uploadUrl.
                    UploadErrorEntity errorEntity1 = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Image JSONException").setLinkUrl("").setReplaceUrl(isReplaceIp).build();
                    return new Pair<>(null, errorEntity1);
                }
                String uploadImageName;
                uploadImageName = baseRequest.getSourceName();
                if (TextUtils.isEmpty(uploadImageName)) {
                    uploadImageName = UUID.randomUUID().toString().replaceAll("-", "") + "_image." + mediaType.substring(mediaType.indexOf("/") + 1);
                }

                Logger2.info("Galerie.Upload.UploadImageTask","image file name: %s", uploadImageName);
                // The given or generated name is set as the image file field, while the image data
                // itself travels inside the JSON body.
                uploadRequest = HttpRequest.HttpRequestBuilder.create()
                        .setHeaders(uploadHeaders)
                        .setBody(jsonInfoStr)
                        .setFileField("image", uploadImageName)
                        .setUrl(uploadUrl)
                        .setMediaType("application/json;charset=utf-8")
                        .setJson(true)
                        .build();
                break;
            default:
                break;
        }

        Call<HttpResponseBody> httpCall;
        // Avatar calls never pass a speed limit; the extra parameters are always null.
        if(baseRequest.getEnableVerify()){
            httpCall = FeatureFlags.getInstance().newCall(uploadRequest,UploadReqUtils.getShaListMap("*.shop.example"),GalerieService.getInstance().getDns(),null);
        } else {
            httpCall = FeatureFlags.getInstance().newCall(uploadRequest, GalerieService.getInstance().getDns(),null);
        }
        baseRequest.setCaller(httpCall);
        Logger2.info("Galerie.Upload.UploadImageTask","current call type is:" + baseRequest.uploadState + " current taskCanceled is:" + baseRequest.getCancelRequested());
        // Same cancel check as executeUpload, made after the call is stored on the request.
        if (baseRequest.getCancelRequested()) {
            Logger2.error("Galerie.Upload.UploadImageTask","Task Is Canceled");
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(18).setErrorMsg("Task Is Canceled").setLinkUrl(uploadUrl).setReplaceUrl(isReplaceIp).build();
            return new Pair<>(null, errorEntity);
        }
        HttpResponseBody response;
        response = httpCall.execute(new ProgressListener() {
            @Override
            public void onProgress(long current, long total) {
                long realCurrent = UploadReqUtils.multiplyDivide(current,total,baseRequest.getUploadSize());
                Logger2.debug("Galerie.Upload.UploadImageTask","upload file origin progress/total: " + current + "/" + total + " realCallback progress/total: " + realCurrent + "/" + baseRequest.getUploadSize());
                reportProgress(realCurrent, baseRequest.getUploadSize(), baseRequest, false);
            }
        });
        baseRequest.releaseCaller();
        // 返回424时从外层获取新Token，供重试使用
        if (response.getHttpCode() ==  424) {
            String accessToken = GalerieService.getInstance().getGalerieInnerImpl().getAccessToken();
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.equals(baseRequest.getAccessTokenValue(), accessToken)) {
                Logger2.info("Galerie.Upload.UploadImageTask", "response code 424, fresh new token received");
                baseRequest.setAccessTokenValue(accessToken);
            }
        }

        String responseStr = "";
        if (response != null){
            responseStr = response.toString();
        }
        String responseBodyStr = "";
        if(response != null && response.getBody() != null){
            responseBodyStr = response.getBody();
        }
        Logger2.info("Galerie.Upload.UploadImageTask","get image upload response string is: %s, response body string is: %s",responseStr,responseBodyStr);
        ImageUploadResponse imageResponse = null;
        try {
            if(!TextUtils.isEmpty(responseBodyStr)) {
                JSONObject jsonObject = new JSONObject(responseBodyStr);
                // The avatar reply is flat: only width, height and url are read, so etag, size and
                // processed fields stay unset.
                switch (baseRequest.getUploadKind()) {
                    case AVA_TAR_IMAGE:
                        long width = jsonObject.optLong("width");
                        long height = jsonObject.optLong("height");
                        uploadImageUrl = jsonObject.optString("url");
                        imageResponse = ImageUploadResponse.ImageUploadResponseBuilder.create().setUrl(uploadImageUrl).setWidth(width).setHeight(height).build();
                        break;

                    default:
                        break;
                }
            }
        } catch ( JSONException e) {
            Logger2.error("Galerie.Upload.UploadImageTask","ImageUpload JsonException && response string is:" + responseStr);
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(8).setErrorMsg("Image JSONException").setResCode(response.getResCode()).setResMsg(response.getBody()).setException(response.getException()).setLinkUrl(uploadUrl).setReplaceUrl(isReplaceIp).build();
            return new Pair<>(null, errorEntity);
        }
        // An empty or url-less reply fails with code 7 for an IOException and 13 otherwise, as in
        // executeUpload.
        if (TextUtils.isEmpty(uploadImageUrl)){
            int errorCode;
            String errorMsg;
            if (response.getException() instanceof IOException) {
                errorCode = 7;
                errorMsg = "Image IOException";
            } else {
                errorCode = 13;
                errorMsg = "Image Fail";
            }
            Logger2.info("Galerie.Upload.UploadImageTask","ImageUpload responseBody url is null && response string is:" + responseStr);
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(errorCode).setErrorMsg(errorMsg).setResCode(response.getResCode()).setResMsg(response.getBody()).setException(response.getException()).setLinkUrl(uploadUrl).setReplaceUrl(isReplaceIp).build();
            return new Pair<>(null, errorEntity);
        }
        //收集敏感信息
        if(isCheckExifEnabled()){
            List<String> excludeList = new ArrayList<>();
            if(getExcludeExifMap() != null) {
                excludeList = getExcludeExifMap().get("exclude_exif");
            }
            if(baseRequest.getImageBytes() != null && baseRequest.getImageBytes().length > 0){
                Map<String,String> exifMap = ImageExifUtils.getExifFromBytes(baseRequest.getImageBytes(),excludeList);
                if (exifMap != null){
                    baseRequest.setExifChecked(true);
                    if (exifMap.size() > 0) {
                        baseRequest.setSensitive(true);
                        String exifStr = exifMap.toString();
                        Logger2.info("Galerie.Upload.UploadImageTask","sensitive exifStr:%s", exifStr);
                        baseRequest.setExifInfo(exifStr);
                    }
                }
            }else {
                Map<String,String> exifMap = ImageExifUtils.getExifFromPath(baseRequest.getFilePath(),excludeList);
                if (exifMap != null){
                    baseRequest.setExifChecked(true);
                    if(exifMap.size() > 0){
                        baseRequest.setSensitive(true);
                        String exifStr = exifMap.toString();
                        Logger2.info("Galerie.Upload.UploadImageTask","sensitive exifStr:%s",exifStr);
                        baseRequest.setExifInfo(exifStr);
                    }
                }
            }
        }
        // Progress is reported as complete before the code-0 entity is returned together with the
        // response.
        reportProgress(baseRequest.getUploadSize(), baseRequest.getUploadSize(), baseRequest, true);
        UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(0).setErrorMsg("Image Upload Success").setResCode(response.getResCode()).setLinkUrl(uploadUrl).setReplaceUrl(isReplaceIp).build();
        return new Pair<>(imageResponse, errorEntity);
    }

    /**
     * The nested holder class is initialised only on first access to INSTANCE, which gives lazy,
     * once-only creation without explicit locking.
     */
    private static

    class Holder {
        private static final ImageUploadTask INSTANCE = new ImageUploadTask();
    }

}
