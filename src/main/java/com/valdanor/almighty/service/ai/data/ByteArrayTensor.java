/*
 * Exposes a byte array as a tensor; getBuffer wraps that same array anew on each call in native
 * byte order.
 */
package com.valdanor.almighty.service.ai.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteArrayTensor extends TensorBase<byte[]>
{
    public ByteArrayTensor() {}
    public ByteArrayTensor(byte[] data, int[] shape, int type) {
        super(data, shape, type);
    }

    @Override
    public ByteBuffer getBuffer() {
        if (data == null) {
            return null;
        }
        // wrap shares the array rather than copying it, so writes through the buffer change data,
        // and each new view starts at position 0.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.nativeOrder());
        return buffer;
    }
}
