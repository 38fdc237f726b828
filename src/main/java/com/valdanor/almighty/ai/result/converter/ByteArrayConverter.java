/*
 * Converter registered for byte[] results; it declares no members.
 */
package com.valdanor.almighty.ai.result.converter;

public class ByteArrayConverter implements Converter<Object, byte[]> {
}
