/*
 * Passes the request on and rebuilds the response so later code never sees a missing body or
 * header set, logging the request URL whenever it fills one in.
 */
package com.valdanor.pinduoduo.arch.quickcall.b.a;

import com.valdanor.logger.Logger2;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NormalizeInterceptor implements Interceptor {
    /**
     * One shared zero-byte body with no media type, reused for every response that arrives without
     * a body.
     */
    private static final ResponseBody EMPTY_BODY = ResponseBody.create(null, new byte[0]);

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        Response.Builder builder = response.newBuilder();
        ResponseBody ResponseBody = response.body();
        if (ResponseBody == null) {
            // Logged as the text null when there is no request to take a URL from.
            Object url = "null";
            if (request != null) {
                url = request.url();
            }
            Logger2.warn("NormalizeInterceptor", "fill Empty body,url:%s", url);
            builder.body(EMPTY_BODY);
        }
        // Headers are checked separately from the body, so a response can get an empty body, an
        // empty header set, or both.
        if (response.headers() == null) {
            Object url = "null";
            if (request != null) {
                url = request.url();
            }
            Logger2.warn("NormalizeInterceptor", "fill Empty headers:%s", url);
            Headers empHeaders = new Headers.Builder().build();
            builder.headers(empHeaders);
        }
        return builder.build();
    }


}
