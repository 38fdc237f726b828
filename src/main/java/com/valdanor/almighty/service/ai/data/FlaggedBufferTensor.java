/*
 * Holds a byte array, wrapped once as a ByteBuffer, together with a format code and quantized and
 * normalized flags, which are only stored and read back.
 */
package com.valdanor.almighty.service.ai.data;

import java.nio.ByteBuffer;

public class FlaggedBufferTensor extends TensorBase<ByteBuffer>
{
    protected int format;
    protected boolean quantized;
    protected boolean normalized;

    public FlaggedBufferTensor(byte[] data, int[] shape, int type,
                               int format, boolean quantized, boolean normalized)
    {
        // The buffer keeps ByteBuffer's default big-endian order, and getBuffer returns this one
        // object, so every caller shares its position.
        super(ByteBuffer.wrap(data), shape, type);
        this.format = format;
        this.quantized = quantized;
        this.normalized = normalized;
    }

    @Override
    public ByteBuffer getBuffer() {
        return data;
    }

    public int getFormat() {
        return format;
    }

    public boolean isQuantized() {
        return quantized;
    }

    public boolean isNormalized() {
        return normalized;
    }
}
