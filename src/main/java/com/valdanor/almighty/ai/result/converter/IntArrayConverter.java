/*
 * Converter registered for int[] results; it declares no members.
 */
package com.valdanor.almighty.ai.result.converter;

public class IntArrayConverter implements Converter<Object, int[]> {
}
