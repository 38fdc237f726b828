/*
 * Contract for restarting playback from the given play data.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;

public interface RetryInterceptor {
    boolean retryPlay(PlayDataHandler playData);
}
