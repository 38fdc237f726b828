/*
 * Formats a throwable as its simple class name plus its message, returning an empty string for
 * null or if the formatting itself throws.
 */
package com.valdanor.pinduoduo.net_base.hera.util;

public final class ThrowableUtils {
    public static String getExceptionInfo(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        try {
            return "exceptionType:" + throwable.getClass().getSimpleName() + " exceptionStr:" + throwable.getMessage();
        } catch (Throwable e) {
            return "";
        }
    }
}
