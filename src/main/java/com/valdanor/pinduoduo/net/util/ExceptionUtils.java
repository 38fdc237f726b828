package com.valdanor.pinduoduo.net.util;

import java.util.List;

/**
 * Decisions a downgrade takes from the error codes a request collected.
 */
public class ExceptionUtils {
    /**
     * Whether to go straight back to the redirect URL instead of looking for a backup domain or
     * IP. No error code asks for that: a failure always tries the backups first, and the redirect
     * URL is used when none is found.
     */
    public static boolean shouldUseRedirectUrl(List<Integer> errorCodes) {
        return false;
    }
}
