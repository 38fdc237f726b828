/*
 * Static helpers that send error codes and throwables to TrackerToolShell.
 */
package com.valdanor.pdd_av_foundation.services;

import android.text.TextUtils;

public class ErrorReporter {

    public static void reportErrorCode(String code) {
        // This drops TrackerToolShell's own missing-impl code, so a missing tracker cannot keep
        // reporting itself. Every other code is sent under event code 30518.
        if (!TextUtils.equals(code, "error_interface_no_track_impl")) {
            TrackerToolShell.getInstance().trackCode(30518, code);
        }
    }

    public static void reportException(Throwable throwable) {
        TrackerToolShell.getInstance().trackThrowable(throwable);
    }
}
