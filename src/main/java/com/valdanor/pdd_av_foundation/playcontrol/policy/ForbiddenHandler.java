/*
 * Contract for reacting to a forbidden playback error and its extras.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import android.os.Bundle;

public interface ForbiddenHandler {
    boolean handleForbidden(int error, Bundle extra, Runnable postFix);
}
