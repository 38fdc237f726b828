package com.valdanor.merchant.image_select.util;

/**
 * File sizes in MB, the unit of the picker's size limits.
 */
public final class SizeUtils {
    private SizeUtils() {
    }

    public static float convertSize(long bytes) {
        return bytes / 1024f / 1024f;
    }
}
