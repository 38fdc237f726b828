/*
 * Fixes the error type of QuickResponse to HttpError and passes each constructor argument
 * unchanged to the superclass, giving QuickClient one concrete response type to build and return.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import com.valdanor.pinduoduo.basekit.http.entity.HttpError;
import com.valdanor.pinduoduo.basekit.http.info.ExtraInfoData;

import java.util.Map;

import okhttp3.Response;

public class HttpQuickResponse<T> extends QuickResponse<T, HttpError> {
    public HttpQuickResponse(Response rawResponse, T body, String message, HttpError error, Map<String, Object> extras, ExtraInfoData httpConfig) {
        super(rawResponse, body, message, error, extras, httpConfig);
    }
}
