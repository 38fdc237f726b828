package com.valdanor.basiccomponent.titan.api;

/**
 * Whether a request that failed on the long link may be sent again: one that never left the
 * device (sendState 0) always may, one that may have reached the server only if it is no POST.
 */
public class RetryLogicManager {
    private static final RetryLogicManager INSTANCE = new RetryLogicManager();

    public static RetryLogicManager getInstance() {
        return INSTANCE;
    }

    public boolean canRetry(int sendState, String url, boolean isPostMethod) {
        return sendState == 0 || !isPostMethod;
    }
}
