/*
 * Wraps Long.parseLong so that a failure logs the input and returns 0 instead of throwing.
 */
package com.valdanor.pinduoduo.apm.common.safe;

import com.valdanor.pinduoduo.apm.common.PapmLogger;

public class SafeLongParser {
    public static long parse(String str) {
        try {
            return Long.parseLong(str);
        } catch (Throwable throwable) {
            PapmLogger.logInfo("Papm.Safe", "parseLong input str: " + str);
            return 0L;
        }
    }

    /**
     * With a radix, "ff" in base 16 gives 255; a bad digit or an out-of-range radix gives 0.
     */
    public static long parse(String s, int radix) {
        try {
            return Long.parseLong(s, radix);
        } catch (Throwable throwable) {
            PapmLogger.logInfo("Papm.Safe", "parseLong input str: " + s);
            return 0L;
        }
    }
}
