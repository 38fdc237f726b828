package com.valdanor.basiccomponent.titan.api;

/**
 * Told when a raw long-link task ends.
 */
public interface CallBack {
    void onTaskEnd(int errType, int errCode);
}
