/*
 * Contract for deciding, and possibly performing, a restart on high latency.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;

public interface HighLatencyPolicy {
    boolean shouldRetryHighLatency(PlayDataHandler playData, int connCount, long timeStamp);
}
