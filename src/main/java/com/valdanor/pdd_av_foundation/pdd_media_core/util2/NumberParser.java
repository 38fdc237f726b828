/*
 * Parses a decimal int, returning defaultValue and logging when the string is null, empty,
 * malformed or out of int range.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util2;

import android.util.Log;

public class NumberParser {

    public static int parseIntOrDefault(String string, int defaultValue) {
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            Log.e("ResourceCodec", "parseInt: ", e);
            return defaultValue;
        }
    }
}
