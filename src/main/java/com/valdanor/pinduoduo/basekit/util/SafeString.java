package com.valdanor.pinduoduo.basekit.util;

/**
 * String conversion that never yields null: a null object becomes "".
 */
public final class SafeString {
    private SafeString() {
    }

    public static String valueOf(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
