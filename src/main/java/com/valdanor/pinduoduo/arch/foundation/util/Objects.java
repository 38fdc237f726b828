package com.valdanor.pinduoduo.arch.foundation.util;

/**
 * Null-aware helpers for objects.
 */
public final class Objects {

    private Objects() {
    }

    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    public static <T> T nullToDefault(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }
}
