/*
 * Null-safe equality and multi-value hashing helpers.
 */
package com.valdanor.pinduoduo.basekit.util;

import java.util.Arrays;

/**
 * Object helpers in the manner of java.util.Objects
 */
public final class ObjectUtil {

    public static boolean isEqual(Object obj1, Object obj2) {
        return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
    }

    /**
     * Delegates to Arrays.hashCode, so argument order matters and no arguments hash to 1.
     */
    public static int hash(Object... objArr) {
        return Arrays.hashCode(objArr);
    }

}
