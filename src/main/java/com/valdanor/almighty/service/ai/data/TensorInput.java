/*
 * Gives a tensor's shape, its numeric type code and its content as a ByteBuffer.
 */
package com.valdanor.almighty.service.ai.data;

import java.nio.ByteBuffer;

public interface TensorInput {
    int[] getShape();
    int getType();
    ByteBuffer getBuffer();
}
