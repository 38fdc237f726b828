/*
 * Maps an upload exception to the integer code used in reports: 0 when there is no exception,
 * -99998 for a JSONException, and otherwise the code ExceptionUtils gives for the unwrapped
 * exception.
 */
package com.valdanor.pinduoduo.common.upload.checksum;

import com.valdanor.pinduoduo.net.exception.ExceptionUtils;

import org.json.JSONException;

public class ExceptionCodeUtil {

    // Code reported when the failure is a JSON parsing error
    private static final int MARMOT_REPORT_EXCEPTION_CODE_JSON_EXCEPTION = -99998;

    public static int getExceptionCode(Exception exception) {
        if (exception == null) {
            return 0;
        }
        // Only the outer exception is checked here, before any unwrapping.
        if (exception instanceof JSONException) {
            return MARMOT_REPORT_EXCEPTION_CODE_JSON_EXCEPTION;
        }

        return ExceptionUtils.getErrorCode(ExceptionUtils.unwrap(exception));
    }
}
