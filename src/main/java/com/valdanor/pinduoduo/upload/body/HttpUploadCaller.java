/*
 * Turns one HttpRequest into an OkHttp POST, runs it synchronously on the calling thread and
 * returns the outcome as an HttpResponseBody, so failures come back as result objects with an
 * error code instead of thrown exceptions. executeUpload checks the media type, builds the request
 * body through buildRequest, executes it, then maps the response through parseResponse. A
 * ProgressTracker sits between the body's byte counting and the caller's listener, so the last
 * reported byte count can be attached to the result. The OkHttp call is kept in a field so that
 * cancel, called from elsewhere, can abort an execute that is in progress.
 */
package com.valdanor.pinduoduo.upload.body;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.upload.FeatureFlags;
import com.valdanor.pinduoduo.upload.core.Call;
import com.valdanor.pinduoduo.upload.core.ProgressListener;
import com.valdanor.pinduoduo.upload.core.UploadErrors.ErrorCode;
import com.valdanor.pinduoduo.upload.core.http.HttpRequest;
import com.valdanor.pinduoduo.upload.core.http.HttpResponseBody;
import com.valdanor.pinduoduo.upload.core.http.part.UploadPart;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class HttpUploadCaller implements Call {
    private static final String TAG = "UploadCaller";

    private final OkHttpClient client;
    private final HttpRequest request;
    /**
     * Set only by executeUpload; until then cancel has nothing to act on.
     */
    private okhttp3.Call call;
    /**
     * Attribute map from the factory, read only for the speedLimit entry that decides whether a
     * throttled body is used.
     */
    private Map<String,String> headers;

    HttpUploadCaller(OkHttpClient client, HttpRequest request, Map<String, String> attr){
        this.client = client;
        this.request = request;
        this.headers = attr;
    }

    @Override
    public Object execute(ProgressListener callback) {
        return executeUpload(callback);
    }

    public HttpResponseBody executeUpload(ProgressListener callback) {
        // A missing or unparsable media type leaves this null, and the request is then rejected
        // with kECLocalInvalidParam before any network work.
        MediaType mediaType = null;
        if (request.getMediaType() != null) {
            try {
                mediaType = MediaType.parse(request.getMediaType());
            } catch (Throwable e) {
                Logger2.error(TAG, " execute mediaType has problem %s",e.getMessage());
            }
        }

        if (mediaType == null) {
            return HttpResponseBody.UploadResultBuilder.create()
                    .setUrl(request.getUrl())
                    .setErrorCode(ErrorCode.kECLocalInvalidParam.getCode())
                    .setException(new IllegalArgumentException("unknown media type type: "+ request.getMediaType()))
                    .setFileName(request.getFileName())
                    .build();
        }

        // The tracker records each progress report before passing it on to callback, which may be
        // null.
        ProgressTracker tracker = new ProgressTracker(callback);
        Request okhttpRequest = buildRequest(mediaType,request,tracker);
        call = client.newCall(okhttpRequest);
        if (call != null) {
            try {
                Response response = call.execute();
                // Read after execute returns, so it holds the last count reported while the body
                // was written.
                HttpResponseBody body = parseResponse(tracker.getCurrentBytes(),response);
                response.close();
                return body;
            } catch (IOException e) {
                return HttpResponseBody.UploadResultBuilder.create()
                        .setUrl(request.getUrl())
                        .setFileName(request.getFilePath())
                        .setErrorCode(ErrorCode.kECLocalInvalidParam.getCode())
                        .setException(e)
                        .setFileName(request.getFileName())
                        .build();
            }
        } else {
            return HttpResponseBody.UploadResultBuilder.create()
                    .setUrl(request.getUrl())
                    .setFileName(request.getFilePath())
                    .setErrorCode(ErrorCode.kECOther.getCode())
                    .setException(new IllegalStateException("okcall is null, forbidden"))
                    .setFileName(request.getFileName())
                    .build();
        }
    }

    /**
     * Builds either a multipart form or a raw body, wraps it in ProgressRequestBody so that writes
     * report progress, and posts it to the request URL.
     */
    private Request buildRequest(MediaType mediaType, HttpRequest request, ProgressListener listener) {
        MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        // These entries become form fields, not HTTP headers; an entry with an empty key or value
        // is dropped.
        Map<String, String> reqHeaders = request.getHeaders();
        if (reqHeaders != null) {

            for (Map.Entry<String, String> entry : reqHeaders.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    continue;
                }
                requestBuilder.addFormDataPart(key, value);
            }
        }

        RequestBody requestBody;
        // When isFileUpload is false the payload goes in as a multipart part; otherwise getRawBody
        // is posted on its own.
        if (!request.isFileUpload()) {
            RequestBody body = null;
            // With no file path, the payload comes from the upload part when one is set, and
            // otherwise from the in-memory bytes.
            if (TextUtils.isEmpty(request.getFilePath())){
                UploadPart uploadPart = request.getUploadPart();
                if (uploadPart == null) {
                    if (headers != null && headers.get("speedLimit") != null) {
                        // A parse failure leaves 0, which isThrottled rejects, so a bad speedLimit
                        // value falls back to an unthrottled body.
                        long speedLimitKb = 0;
                        try {
                            speedLimitKb = Long.parseLong(headers.get("speedLimit"));
                        } catch (Exception e) {
                            Logger2.info(TAG, e.toString());
                        }

                        if (FeatureFlags.isSpeedLimitEnabled() && isThrottled(speedLimitKb)) {
                            body = new SpeedLimitedBody(mediaType,request.getBytes(),speedLimitKb);
                        } else {
                            body = RequestBody.create(mediaType,request.getBytes());
                        }

                    } else {
                        body = RequestBody.create(mediaType,request.getBytes());
                    }
                } else {
                    // Sends only the byte range that the part describes, read from its file at
                    // write time.
                    body = new PartialFileBody(mediaType, uploadPart);
                }
            } else {
                // Applies the same throttling choice as the bytes branch, here to the whole file
                // at the path.
                if (headers != null && headers.get("speedLimit") != null) {
                    long speedLimitKb = 0;
                    try {
                        speedLimitKb = Long.parseLong(headers.get("speedLimit"));
                    } catch (Exception e) {
                        Logger2.info(TAG, e.toString());
                    }

                    if (FeatureFlags.isSpeedLimitEnabled() && isThrottled(speedLimitKb)) {
                        body = new SpeedLimitedBody(mediaType,new File(request.getFilePath()),speedLimitKb);
                    } else {
                        body = RequestBody.create(mediaType,new File(request.getFilePath()));
                    }
                } else {
                    body = RequestBody.create(mediaType,new File(request.getFilePath()));
                }
            }
            requestBuilder.addFormDataPart(request.getFieldName(), request.getFileName(), body);
            MultipartBody formBody = requestBuilder.build();
            requestBody = new ProgressRequestBody(formBody, listener);
        } else {
            String body = this.request.getRawBody();
            // An empty raw body is sent as an empty JSON object.
            body = TextUtils.isEmpty(body) ? "{}" : body;
            RequestBody content = RequestBody.create(mediaType,body);
            requestBody = new ProgressRequestBody(content, listener);
        }

        Request.Builder requestB=  new Request.Builder().url(request.getUrl()).post(requestBody);

        // Extra headers, unlike getHeaders, are sent as HTTP request headers.
        if (!request.getExtraHeaders().isEmpty()) {
            requestB.headers(Headers.of(request.getExtraHeaders()));
        }

        return requestB.build();
    }

    /**
     * Builds the result from the response: every header, the status code, the body text and the
     * time between sending and receiving. The first argument is stored unchanged as the start
     * time.
     */
    private HttpResponseBody parseResponse(long startTime, Response response) {
        if (response == null) {
            return HttpResponseBody.UploadResultBuilder.create()
                    .setUrl(request.getUrl())
                    .setErrorCode(ErrorCode.kECOther.getCode())
                    .setException(new NullPointerException("okhttp response is null"))
                    .setFileName(request.getFilePath())
                    .build();
        } else {
            HttpResponseBody.UploadResultBuilder builder = HttpResponseBody.UploadResultBuilder.create().setUrl(request.getUrl()).setFileName(request.getFileName());
            Headers headers = response.headers();
            if (headers!=null) {
                for (String name : headers.names()) {
                    builder.addHeader(name,headers.get(name));
                }
            }
            builder.setHttpCode(response.code());
            int errorCode;
            // A 2xx status maps to kECOK; any other status becomes the error code itself, so a 404
            // response yields error code 404 plus an exception naming the code and message.
            if (response.isSuccessful()) {
                errorCode = ErrorCode.kECOK.getCode();
            } else {
                errorCode = response.code();
                builder.setException(new IllegalStateException("http code:"+response.code() + ", "+response.message()));
            }
            builder.setErrorCode(errorCode);

            if (response.body()!=null) {
                try {
                    // string() consumes the body; a read failure only leaves the body unset.
                    builder.setBody(response.body().string());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Cost is the span between OkHttp's sent and received timestamps, e.g. sent at 1000 ms
            // and received at 1250 ms gives 250.
            builder.setStartTime(startTime).setCostTime(response.receivedResponseAtMillis()-response.sentRequestAtMillis());
            return builder.build();
        }
    }

    @Override
    public void cancel() {
        // Does nothing before executeUpload has created the call, or once the call is already
        // cancelled.
        if (call!=null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * True only for 1 to 102399 KB; zero, negative values and anything from 102400 upward are sent
     * without throttling.
     */
    public boolean isThrottled(long speedLimitKb) {
        return speedLimitKb > 0 && speedLimitKb < 102400L;
    }


}
