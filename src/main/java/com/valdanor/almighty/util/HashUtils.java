package com.valdanor.almighty.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Hashes and equality of the values that make up a key.
 */
public class HashUtils {
    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
