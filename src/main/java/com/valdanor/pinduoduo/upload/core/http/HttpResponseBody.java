package com.valdanor.pinduoduo.upload.core.http;

import java.util.HashMap;
import java.util.Map;

/**
 * The outcome of one upload call: the HTTP status, the call's result code (0 for success, the HTTP
 * status for an unsuccessful reply, a negative code for a local failure), the reply body and
 * headers, and the exception of a failure.
 */
public class HttpResponseBody {
    private String url;
    private String fileName;
    private int httpCode;
    private int resCode;
    private String body;
    private Exception exception;
    private final Map<String, String> headers = new HashMap<>();
    private long startTime;
    private long costTime;

    public int getHttpCode() {
        return httpCode;
    }

    public int getResCode() {
        return resCode;
    }

    public String getBody() {
        return body;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "HttpResponseBody{url='" + url + "', fileName='" + fileName + "', httpCode=" + httpCode
                + ", resCode=" + resCode + ", headers=" + headers + ", startTime=" + startTime
                + ", costTime=" + costTime + ", exception=" + exception + '}';
    }

    public static class UploadResultBuilder {
        private final HttpResponseBody result = new HttpResponseBody();

        public static UploadResultBuilder create() {
            return new UploadResultBuilder();
        }

        public UploadResultBuilder setUrl(String url) {
            result.url = url;
            return this;
        }

        public UploadResultBuilder setFileName(String fileName) {
            result.fileName = fileName;
            return this;
        }

        public UploadResultBuilder setHttpCode(int httpCode) {
            result.httpCode = httpCode;
            return this;
        }

        public UploadResultBuilder setErrorCode(int errorCode) {
            result.resCode = errorCode;
            return this;
        }

        public UploadResultBuilder setException(Exception exception) {
            result.exception = exception;
            return this;
        }

        public UploadResultBuilder setBody(String body) {
            result.body = body;
            return this;
        }

        public UploadResultBuilder addHeader(String name, String value) {
            result.headers.put(name, value);
            return this;
        }

        public UploadResultBuilder setStartTime(long startTime) {
            result.startTime = startTime;
            return this;
        }

        public UploadResultBuilder setCostTime(long costTime) {
            result.costTime = costTime;
            return this;
        }

        public HttpResponseBody build() {
            return result;
        }
    }
}
