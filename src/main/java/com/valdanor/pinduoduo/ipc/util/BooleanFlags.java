/*
 * Encodes a boolean as the string "1" or "0" for report fields.
 */
package com.valdanor.pinduoduo.ipc.util;

public class BooleanFlags {
    public static String toFlag(boolean flag) {
        return (flag ? "1" : "0");
    }
}
