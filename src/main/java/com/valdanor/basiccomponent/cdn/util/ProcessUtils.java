package com.valdanor.basiccomponent.cdn.util;

import android.text.TextUtils;

/**
 * Process labels for reports: "main" for the app's own process, the part after ':' for the
 * others.
 */
public class ProcessUtils {
    public static String normalize(String processName) {
        if (TextUtils.isEmpty(processName)) {
            return "unknown";
        }
        int colon = processName.indexOf(':');
        return colon >= 0 ? processName.substring(colon + 1) : "main";
    }
}
