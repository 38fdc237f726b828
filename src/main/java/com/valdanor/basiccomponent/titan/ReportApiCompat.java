package com.valdanor.basiccomponent.titan;

import com.valdanor.logger.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Records the start and end of each API call sent over the long link.
 */
public class ReportApiCompat {
    private static final String TAG = "Titan.ReportApi";

    public static void onApiStart(long taskId, String method, HashMap<String, ArrayList<String>> headers, Map<String, String> extensions) {
        Logger2.info(TAG, "api start taskId:%d, method:%s, extensions:%s", taskId, method, extensions);
    }

    public static void onApiEnd(long taskId, int errorCode, int statusCode, HashMap<String, ArrayList<String>> headers, byte[] body) {
        Logger2.info(TAG, "api end taskId:%d, errorCode:%d, statusCode:%d, bodyLength:%d", taskId, errorCode, statusCode,
                body != null ? body.length : 0);
    }
}
