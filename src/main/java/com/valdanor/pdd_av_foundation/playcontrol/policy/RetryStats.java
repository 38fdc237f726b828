/*
 * Retry counters and timing shared by the retry managers.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

public interface RetryStats {

    int getRetryCount();

    void pauseTiming();

    long getTotalTime();

    void resetStats();

    void detach();

}
