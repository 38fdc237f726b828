package com.valdanor.pdd_av_foundation.playcontrol.policy;

import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;

/**
 * Contract for deciding on retry from both an error code and an extra code.
 */
public interface RetryPolicy {
    boolean shouldRetryWithCode(PlayDataHandler playData, int errorCode, int extraCode);
}
