/*
 * Parses a color string with Color.parseColor and returns the given default for a null or empty
 * string, or for a string that parseColor rejects with IllegalArgumentException.
 */
package com.valdanor.pinduoduo.lifecycle2;

import android.graphics.Color;
import android.text.TextUtils;

/**
 * @Description Color.parseColor() 容错
 */
public class ColorParser {
    public static int parseColorOrDefault(String colorString, int defaultValue) {
        if (TextUtils.isEmpty(colorString))
            return defaultValue;
        try {
            return Color.parseColor(colorString);
        } catch (IllegalArgumentException ignored) {
        }
        return defaultValue;
    }
}
