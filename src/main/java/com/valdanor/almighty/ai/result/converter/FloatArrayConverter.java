/*
 * Converter registered for float[] results; it declares no members.
 */
package com.valdanor.almighty.ai.result.converter;

public class FloatArrayConverter implements Converter<Object, float[]> {
}
