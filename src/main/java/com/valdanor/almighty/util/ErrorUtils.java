package com.valdanor.almighty.util;

import android.util.Log;

/**
 * Text of a failure for logs and reports.
 */
public class ErrorUtils {
    public static String getStackTrace(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
