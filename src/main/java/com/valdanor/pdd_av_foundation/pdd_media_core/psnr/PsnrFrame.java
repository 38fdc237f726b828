package com.valdanor.pdd_av_foundation.pdd_media_core.psnr;

import java.nio.ByteBuffer;

/**
 * One I420 picture (a rendered source frame or a decoded one) or one encoded frame, with its time.
 */
public class PsnrFrame {
    public final ByteBuffer data;
    public final long timestamp;
    public final int width;
    public final int height;
    /**
     * MediaCodec buffer flags of an encoded frame; 0 for pictures.
     */
    public final int frameType;

    public PsnrFrame(ByteBuffer data, long timestamp, int width, int height, int frameType) {
        this.data = data;
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
        this.frameType = frameType;
    }

    public PsnrFrame(byte[] data, long timestamp, int width, int height, int frameType) {
        this(ByteBuffer.wrap(data), timestamp, width, height, frameType);
    }
}
