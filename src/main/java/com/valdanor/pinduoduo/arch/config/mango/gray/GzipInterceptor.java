/*
 * OkHttp interceptor that turns the body of every successful response into its gunzipped stream;
 * failed responses pass through unchanged. The wrapper does no work until source() is first
 * called, and then builds a GzipSource over the original body, so data is decompressed as it is
 * read. A separate static gunzip does the same for an in-memory byte array.
 */
package com.valdanor.pinduoduo.arch.config.mango.gray;

import com.valdanor.pinduoduo.arch.foundation.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GzipInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Response originResponse = chain.proceed(chain.request());
        if (!originResponse.isSuccessful()) {
            return originResponse;
        }

        // Only the body is replaced; status and headers, including any Content-Length, are carried
        // over as they were.
        return originResponse.newBuilder()
                .body(new GzipResponseBody(originResponse.body()))
                .build();
    }

    /**
     * Null input gives null. Data without a gzip header makes the GZIPInputStream constructor
     * throw an IOException.
     */
    public static byte[] gunzip(byte[] gzippedData) throws IOException {
        if (gzippedData == null) {
            return null;
        }

        GZIPInputStream gzipInputStream = null;
        try {
            gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(gzippedData));
            return ConfigUtils.readStream(gzipInputStream);
        } finally {
            IOUtils.closeQuietly(gzipInputStream);
        }
    }

    /**
     * contentType is taken from the wrapped body, but contentLength is unknown because the
     * decompressed size differs from the bytes sent.
     */
    static class GzipResponseBody extends ResponseBody {
        private final ResponseBody responseBody;
        private okio.BufferedSource bufferedSource;

        public GzipResponseBody(ResponseBody responseBody) {
            this.responseBody = responseBody;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            // -1 表示无长度
            return -1;
        }

        /**
         * Synchronized so that concurrent callers build and share a single buffered source over
         * the original body, which can be read only once.
         */
        @Override
        public synchronized okio.BufferedSource source() {
            if (bufferedSource == null) {
                bufferedSource = okio.Okio.buffer(new okio.GzipSource(responseBody.source()));
            }
            return bufferedSource;
        }
    }
}
