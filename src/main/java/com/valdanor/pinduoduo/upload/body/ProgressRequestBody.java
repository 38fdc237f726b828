/*
 * Request body that wraps another and, when a listener is set, routes the wrapped body's bytes
 * through a ProgressOutputStream so that each write reports progress; content type and length come
 * from the wrapped body.
 */
package com.valdanor.pinduoduo.upload.body;

import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.valdanor.pinduoduo.upload.core.ProgressListener;

class ProgressRequestBody extends RequestBody {
    private final RequestBody delegate;
    private ProgressListener listener;

    ProgressRequestBody(RequestBody delegate, ProgressListener listener){
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate == null ? null : delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate == null ? 0 : delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        if (delegate != null) {
            if (listener==null) {
                delegate.writeTo(sink);
                return;
            }
            // The total passed in is the wrapped body's length, so a body of unknown length (-1)
            // makes every report (-1, -1).
            ProgressOutputStream progressStream = new ProgressOutputStream(sink.outputStream(),listener,contentLength());
            BufferedSink newSink = Okio.buffer(Okio.sink(progressStream));
            delegate.writeTo(newSink);
            // Without this flush, bytes still held in newSink's buffer would never reach the real
            // sink or be counted.
            newSink.flush();
        }
    }
}
