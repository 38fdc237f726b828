package com.valdanor.pdd_av_foundation.pdd_media_core.psnr;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.valdanor.logger.Logger2;

import java.nio.ByteBuffer;

/**
 * Decodes the recorder's encoded frames back to pictures, so they can be compared with the frames
 * that went in.
 */
public class PsnrVideoDecoder {
    private static final long TIMEOUT_US = 10000;
    private final String tag;
    private PsnrFrameCallback callback;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public PsnrVideoDecoder(String tag) {
        this.tag = tag + "#PsnrVideoDecoder";
    }

    public void setPsnrDecodeCallback(PsnrFrameCallback callback) {
        this.callback = callback;
    }

    public synchronized boolean start(int width, int height, String mimeType) {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            codec = MediaCodec.createDecoderByType(mimeType);
            codec.configure(format, null, null, 0);
            codec.start();
            return true;
        } catch (Exception e) {
            Logger2.warn(tag, "start", e);
            stop();
            return false;
        }
    }

    public synchronized void decode(PsnrFrame frame) {
        if (codec == null) {
            return;
        }
        try {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                frame.data.rewind();
                int size = frame.data.remaining();
                input.put(frame.data);
                codec.queueInputBuffer(index, 0, size, frame.timestamp, frame.frameType);
            }
            int out;
            while ((out = codec.dequeueOutputBuffer(bufferInfo, 0)) >= 0) {
                ByteBuffer output = codec.getOutputBuffer(out);
                if (output != null && bufferInfo.size > 0 && callback != null) {
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    ByteBuffer copy = ByteBuffer.allocate(bufferInfo.size);
                    copy.put(output);
                    copy.flip();
                    callback.onFrameDecoded(copy, bufferInfo.presentationTimeUs);
                }
                codec.releaseOutputBuffer(out, false);
            }
        } catch (IllegalStateException e) {
            Logger2.warn(tag, "decode", e);
        }
    }

    public synchronized void stop() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                Logger2.warn(tag, "stop", e);
            }
            codec.release();
            codec = null;
        }
    }
}
