package com.valdanor.pinduoduo.upload.core.http;

import com.valdanor.pinduoduo.upload.core.http.part.UploadPart;

import java.util.Collections;
import java.util.Map;

/**
 * One upload request. It is either a multipart form (the form fields from getHeaders() plus one
 * file part named getFieldName(): a file path, bytes or an UploadPart) or, when isFileUpload()
 * is true, a raw JSON body. getExtraHeaders() are the HTTP headers.
 */
public class HttpRequest {
    private String url;
    private String mediaType;
    private String fieldName;
    private String fileName;
    private String filePath;
    private byte[] bytes;
    private UploadPart uploadPart;
    private Map<String, String> formFields;
    private Map<String, String> httpHeaders;
    private String rawBody;
    private boolean json;

    public String getUrl() {
        return url;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public UploadPart getUploadPart() {
        return uploadPart;
    }

    /**
     * The form fields of the multipart body.
     */
    public Map<String, String> getHeaders() {
        return formFields;
    }

    /**
     * The HTTP headers; never null.
     */
    public Map<String, String> getExtraHeaders() {
        return httpHeaders == null ? Collections.<String, String>emptyMap() : httpHeaders;
    }

    public String getRawBody() {
        return rawBody;
    }

    /**
     * True when the request sends getRawBody() as it is instead of a multipart form.
     */
    public boolean isFileUpload() {
        return json;
    }

    public static class HttpRequestBuilder {
        private final HttpRequest request = new HttpRequest();

        public static HttpRequestBuilder create() {
            return new HttpRequestBuilder();
        }

        public HttpRequestBuilder setUrl(String url) {
            request.url = url;
            return this;
        }

        public HttpRequestBuilder setMediaType(String mediaType) {
            request.mediaType = mediaType;
            return this;
        }

        /**
         * The form field of the file part and the file name it is sent under.
         */
        public HttpRequestBuilder setFileField(String fieldName, String fileName) {
            request.fieldName = fieldName;
            request.fileName = fileName;
            return this;
        }

        /**
         * The file part's content: the file at filePath, or else the bytes.
         */
        public HttpRequestBuilder setFileData(String filePath, byte[] bytes) {
            request.filePath = filePath;
            request.bytes = bytes;
            return this;
        }

        public HttpRequestBuilder setUploadPart(UploadPart uploadPart) {
            request.uploadPart = uploadPart;
            return this;
        }

        public HttpRequestBuilder setHeaders(Map<String, String> headers) {
            request.httpHeaders = headers;
            return this;
        }

        public HttpRequestBuilder setParams(Map<String, String> params) {
            request.formFields = params;
            return this;
        }

        public HttpRequestBuilder setBody(String body) {
            request.rawBody = body;
            return this;
        }

        public HttpRequestBuilder setJson(boolean json) {
            request.json = json;
            return this;
        }

        public HttpRequest build() {
            return request;
        }
    }
}
