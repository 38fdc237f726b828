/*
 * Compresses request bodies with gzip on demand: when the request's QuickcallOptions tag asks for
 * gzip, it adds a Content-Encoding: gzip header and replaces the body with a wrapper that
 * compresses while writing, and any other request passes through unchanged.
 */
package com.valdanor.pinduoduo.arch.quickcall.b.a;

import com.valdanor.pinduoduo.net_base.hera.model.QuickcallOptions;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GzipRequestInterceptor implements Interceptor {


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        QuickcallOptions quickcallOptions = originalRequest.tag(QuickcallOptions.class);
        // An existing Content-Encoding header means the body is already encoded, so it is not
        // compressed twice; requests without options or without a body are left alone.
        if (quickcallOptions == null || !quickcallOptions.isGzip() || originalRequest.body() == null
                || originalRequest.header("Content-Encoding") != null) {
            return chain.proceed(originalRequest);
        }
        Request compressedRequest = originalRequest.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(originalRequest.method(), gzipBody(originalRequest.body()))
                .build();
        return chain.proceed(compressedRequest);
    }



    private RequestBody gzipBody(final RequestBody body) {
        return new RequestBody() {
            public MediaType contentType() {
                return body.contentType();
            }

            public long contentLength() {
                // The compressed size is unknown until the body is written, so -1 makes OkHttp
                // send it without a fixed Content-Length.
                return -1L;
            }

            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing finishes the gzip stream, writing its trailer after the compressed data.
                gzipSink.close();
            }
        };
    }
}
