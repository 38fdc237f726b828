/*
 * Holds a raw OkHttp response together with its parsed body, error text, an error object of type
 * ET and an extras map. Code and success status are read live from the raw response, not stored
 * separately. The error text is non-null only for an unsuccessful response when built by
 * QuickClient.parseResponse.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import com.valdanor.pinduoduo.basekit.http.info.ExtraInfoData;
import com.valdanor.pinduoduo.fastweb.FastWebDetailModel;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class QuickResponse<T, ET> {
    private final Response rawResponse;
    private final T body;
    @Deprecated
    private final String message;
    /**
     * The constructor replaces this default map with the given one, which may be null.
     */
    private Map<String, Object> extras = new HashMap<>();
    private final ET error;
    private final ExtraInfoData httpConfig;

    public QuickResponse(Response rawResponse, T body, String message, ET error, Map<String, Object> extras, ExtraInfoData httpConfig) {
        this.rawResponse = rawResponse;
        this.body = body;
        this.message = message;
        this.extras = extras;
        this.error = error;
        this.httpConfig = httpConfig;
    }

    public Response getRawResponse() {
        return rawResponse;
    }

    /**
     * Reads the code from the raw response, so that response must be non-null.
     */
    public int getCode() {
        return rawResponse.code();
    }

    public boolean isSuccessful() {
        return rawResponse.isSuccessful();
    }

    /**
     * Stores the model under the key "fastWebDetailModel"; when extras is null the model is
     * silently dropped.
     */
    public void attachModel(FastWebDetailModel model){
        if (extras != null) {
            extras.put("fastWebDetailModel", model);
        }
    }

    /**
     * Same value as getCode, under another name.
     */
    public int getStatus() {
        return getCode();
    }

    /**
     * The body text of an unsuccessful response; null for a successful one.
     */
    public String getErrorBody() {
        return message;
    }

    /**
     * The body as text: the error body of an unsuccessful response, otherwise the parsed body
     * when it is a String.
     */
    public String getBodyText() {
        if (message != null) {
            return message;
        }
        return body instanceof String ? (String) body : null;
    }

    public ET getError() {
        return error;
    }

    public T getBody() {
        return body;
    }

    @Deprecated
    public String getMessage() {
        return message;
    }
}
