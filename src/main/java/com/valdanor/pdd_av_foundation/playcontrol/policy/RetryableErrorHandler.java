/*
 * Contract for handling a player error that may be retried.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import android.os.Bundle;

public interface RetryableErrorHandler {
    boolean handleRetryableError(int what, Bundle extra);
}
