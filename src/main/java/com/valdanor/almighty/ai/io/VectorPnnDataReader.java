/*
 * Reads a batch of byte buffers from native code by id and wraps each one as a tensor shaped {1,
 * 1, 1, length}, so a 3-byte buffer yields {1, 1, 1, 3}.
 */
package com.valdanor.almighty.ai.io;

import com.valdanor.almighty.service.ai.data.ByteArrayTensor;
import com.valdanor.almighty.service.ai.data.TensorInput;

public class VectorPnnDataReader implements BufferDataWriter<TensorInput[]> {
    @Override
    public Object readData(long native_ptr, String ids) {
        return readTensors(native_ptr, ids);

    }

    public TensorInput[] readTensors(long native_ptr, String ids) {
        byte[][] tensors = readNative(native_ptr, ids);
        // A null batch from native code is passed on as null rather than as an empty array.
        if (tensors == null) {
            return null;
        }

        TensorInput[] inputs = new TensorInput[tensors.length];
        for (int i = 0; i < tensors.length; i++) {
            byte[] buffer = tensors[i];
            if (buffer == null) {
                // A null slot becomes an empty tensor of shape {1, 1, 1, 0}, which keeps each
                // output index aligned with its native slot.
                inputs[i] = new ByteArrayTensor(new byte[0], new int[]{1, 1, 1, 0}, 4);
                continue;
            }
            inputs[i] = new ByteArrayTensor(buffer, new int[]{1, 1, 1, buffer.length}, 4);
        }
        return inputs;
    }

    private native static byte[][] readNative(long native_ptr, String id);
}
