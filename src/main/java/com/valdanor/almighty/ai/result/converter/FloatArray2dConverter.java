/*
 * Converter for float[][] results with Integer requests; the body is empty.
 */
package com.valdanor.almighty.ai.result.converter;

public class FloatArray2dConverter implements Converter<Integer, float[][]> {
}
