/*
 * Contract to start and stop work for a Context and a PlaceholderMarker with an int value;
 * implementers that keep the defaults report error code -4 and never retry.
 */
package com.valdanor.pdd_av_foundation.services;

import android.content.Context;

public interface Dispatcher {
    default int getErrorCode(Context context, long id) {
        return -4;
    }

    void start(Context context, PlaceholderMarker marker, int value);

    default boolean shouldRetry(Context context, long first, long second, long third, long fourth, Object extra) {
        return false;
    }

    void stop(Context context, PlaceholderMarker marker, int value);
}
