/*
 * Callback receiving a count, an OkHttp request and its response.
 */
package com.valdanor.pinduoduo.net;

import okhttp3.Request;
import okhttp3.Response;

public interface OkNetLog {
    void onNetLog(long count, Request request, Response response);
}
