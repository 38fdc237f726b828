/*
 * Parses decimal int text and turns any failure into 0, logging the input. For example, "42" gives
 * 42, while "4x", "" or null give 0.
 */
package com.valdanor.pinduoduo.apm.common.safe;

import com.valdanor.pinduoduo.apm.common.PapmLogger;

public class SafeIntParser {
    public static int parse(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Throwable throwable) {
            PapmLogger.logInfo("Papm.Safe", "parseInt input str is: "  + str);
            return 0;
        }
    }
}
