/*
 * Converter registered for ByteBuffer results; it declares no members.
 */
package com.valdanor.almighty.ai.result.converter;

import java.nio.ByteBuffer;

public class ByteBufferConverter implements Converter<Object, ByteBuffer> {
}
