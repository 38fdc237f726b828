/*
 * Converter for int[][] results with Integer requests; the body is empty.
 */
package com.valdanor.almighty.ai.result.converter;

public class IntArray2dConverter implements Converter<Integer, int[][]> {
}
