/*
 * Contract exposing an int state and a readiness flag.
 */
package com.valdanor.pdd_av_foundation.services;

public interface StatusProvider {
    int getState();

    boolean isReady();
}
