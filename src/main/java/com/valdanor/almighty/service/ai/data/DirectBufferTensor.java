/*
 * Wraps an existing ByteBuffer as a tensor, switches its byte order to native and hands back that
 * same buffer object from getBuffer.
 */
package com.valdanor.almighty.service.ai.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DirectBufferTensor extends TensorBase<ByteBuffer>
{
    public DirectBufferTensor() { }

    public DirectBufferTensor(ByteBuffer data, int type) {
        this(data, null, type);
        this.data.order(ByteOrder.nativeOrder());
    }

    public DirectBufferTensor(ByteBuffer data, int[] shape, int type) {
        // Without a shape, the byte count fills the last axis: a buffer with limit 4 gets shape
        // {1, 1, 1, 4}.
        super(data, shape == null ? new int[]{ 1, 1, 1, data.limit() } : shape, type);
        this.data.order(ByteOrder.nativeOrder());
    }

    @Override
    public ByteBuffer getBuffer() {
        return getData();
    }
}
