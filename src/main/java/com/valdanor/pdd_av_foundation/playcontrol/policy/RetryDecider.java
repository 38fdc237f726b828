/*
 * Contract for deciding from an error code whether to retry.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;

public interface RetryDecider {
    boolean shouldRetryOnError(int errorCode, PlayDataHandler playDataHandler);
}
