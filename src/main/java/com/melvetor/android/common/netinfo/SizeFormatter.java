/*
 * Turns a size into text, choosing the unit by magnitude with two decimals; String.format uses the
 * default locale, so the decimal separator can be a comma.
 */
package com.melvetor.android.common.netinfo;

public class SizeFormatter {
    public static String formatBytes(double value) {
        String result;
        if (value > 1048576.0D) {
            // The value is truncated to whole kilobytes before scaling, so 1572864.5 becomes 1536,
            // giving 1.50 MB; exactly 1048576 is not above the limit and prints 1024.00 KB.
            result = String.format("%.2f MB", (int) (value / 1024.0D) / 1024.0F);
        } else if (value > 1024.0D) {
            result = String.format("%.2f KB", value / 1024.0D);
        } else {
            result = String.format("%d bytes", (int) value);
        }

        return result;
    }

    public static String formatKilobytes(double value) {
        String result;
        if (value > 1048576.0D) {
            // Same thresholds one unit higher: 2048 gives 2.00 MB, while 1024 is not above 1024
            // and prints 1024 KB.
            result = String.format("%.2f GB", (int) (value / 1024.0D) / 1024.0F);
        } else if (value > 1024.0D) {
            result = String.format("%.2f MB", value / 1024.0D);
        } else {
            result = String.format("%d KB", (int) value);
        }

        return result;
    }
}
