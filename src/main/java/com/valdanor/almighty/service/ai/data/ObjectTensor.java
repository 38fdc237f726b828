package com.valdanor.almighty.service.ai.data;

import java.nio.ByteBuffer;

/**
 * Holds any object with type 0 and default shape {1, 1, 1, 1}. It has no byte form, so getBuffer
 * returns null.
 */
public class ObjectTensor extends TensorBase<Object>
{
    public ObjectTensor() {}
    public ObjectTensor(Object data) { this(data, null); }
    public ObjectTensor(Object data, int[] shape) {
        super(data, shape == null ? new int[]{ 1, 1, 1, 1 } : shape, 0);
    }

    @Override
    public ByteBuffer getBuffer() {
        return null;
    }
}
