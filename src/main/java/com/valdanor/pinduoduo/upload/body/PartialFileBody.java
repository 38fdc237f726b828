/*
 * Request body that streams one slice of a file, starting at the part's offset and running for
 * partSize bytes, in reads of at most bufferSize bytes. The length reported to OkHttp is partSize,
 * so writeTo must produce exactly that many bytes or fail.
 */
package com.valdanor.pinduoduo.upload.body;

import java.io.FileInputStream;
import java.io.IOException;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.upload.core.http.part.UploadPart;

import okio.BufferedSink;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PartialFileBody extends RequestBody {
    private static final String TAG = "galerie.upload.CustomInputStreamModel";

    private MediaType mediaType;
    private String filePath;
    private long offset;
    private int bufferSize;
    private int partIndex;
    private int partSize;

    public PartialFileBody(MediaType mediaType,UploadPart part) {
        this.mediaType=mediaType;
        this.filePath=part.getFilePath();
        this.partIndex = part.getPartIndex();
        this.partSize = part.getPartSize();
        this.bufferSize = part.getBufferSize();
        this.offset = part.getOffset();
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() {
        return partSize;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        FileInputStream is = null;
        try {
            is = new FileInputStream(filePath);
            // skip may return fewer bytes than asked; that is treated as a failure rather than
            // retried.
            if (offset != 0) {
                long skip = is.skip(offset);
                if (skip != offset){
                    throw new IOException("CustomInputStreamModel skip failed");
                }
            }
            // Ceiling of partSize over bufferSize: partSize 10 and bufferSize 4 give (9/4)+1 = 3
            // passes of 4, 4 and 2 bytes, while partSize 0 gives one pass that reads nothing.
            int loopTimes = (partSize - 1) / bufferSize + 1;
            Logger2.info(TAG, "partIndex:%d, partSize:%d, offSet:%d, loopCount:%d", partIndex,partSize, offset,loopTimes);
            byte[] bytes = new byte[bufferSize];
            int readByteLen = 0;
            for (int loopTime = 0; loopTime < loopTimes; loopTime++) {
                // the last loop only reads what is left of the part
                int wantLen = loopTime == loopTimes - 1 ? partSize - bufferSize * loopTime : bufferSize;
                readByteLen = 0;
                // read can return fewer bytes than asked, so this loops until the pass is full;
                // reaching end of file first throws instead of sending a short part.
                while (readByteLen < wantLen) {
                    int n = is.read(bytes, readByteLen, wantLen - readByteLen);
                    if (n < 0) {
                        throw new IOException("CustomInputStreamModel unexpected end of file");
                    }
                    readByteLen += n;
                }
                Logger2.debug(TAG,"loop:"+loopTime + " byteCount:" + readByteLen);
                sink.buffer().write(bytes,0,readByteLen);
                // Pushes full buffered segments to the network as each pass finishes, instead of
                // holding the whole part in memory.
                sink.emitCompleteSegments();
            }

        } finally {
            if (is != null){
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


}
