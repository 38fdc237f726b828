/*
 * Output stream that forwards every write to a delegate and, after each one, reports a running
 * byte count and the fixed total to a listener. A negative total, as for a body of unknown length,
 * makes every report (-1, -1) and stops the count.
 */
package com.valdanor.pinduoduo.upload.body;

import java.io.IOException;
import java.io.OutputStream;

import com.valdanor.pinduoduo.upload.core.ProgressListener;

class ProgressOutputStream extends OutputStream {
    private final ProgressListener listener;
    private final OutputStream delegate;
    private long totalLength;
    private long bytesWritten;

    ProgressOutputStream(OutputStream delegate,ProgressListener listener, long totalLength){
        this.delegate = delegate;
        this.listener = listener;
        this.totalLength = totalLength;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // A null delegate still produces progress reports, so counting works even without real
        // output.
        if (delegate != null) {
            delegate.write(b,off,len);
        }
        if (totalLength < 0) {
            listener.onProgress(-1,-1);
            return;
        }
        if (len < b.length) {
            bytesWritten += len;
        } else {
            bytesWritten +=b.length;
        }
        listener.onProgress(bytesWritten,totalLength);

    }


    @Override
    public void write(int b) throws IOException {
        if (delegate!=null) {
            delegate.write(b);
        }
        if (totalLength<0) {
            listener.onProgress(-1,-1);
            return;
        }
        listener.onProgress(++bytesWritten,totalLength);

    }

    @Override
    public void close() throws IOException {
        if (delegate != null) {
            delegate.close();
        }
    }

    @Override
    public void flush() throws IOException {
        if (delegate!=null){
            delegate.flush();
        }
    }
}
