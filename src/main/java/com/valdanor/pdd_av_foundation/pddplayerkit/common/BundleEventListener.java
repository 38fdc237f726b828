/*
 * Callback that receives an integer event together with a Bundle.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.common;

import android.os.Bundle;

public interface BundleEventListener {
    void onEvent(int event, Bundle bundle);
}
