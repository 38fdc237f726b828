package com.valdanor.basiccomponent.titan.api;

/**
 * The outcome of a long-link API call: a response (errorCode 0 for success, response null when
 * none came) or a failure to make the call at all.
 */
public interface TitanApiCallBack {
    void onResponse(TitanApiCall call, int errorCode, TitanApiResponse response);

    void onFailure(TitanApiCall call, Exception e);
}
