/*
 * Observer for player errors, data and events; every method is a no-op by default, so implementers
 * override only what they need.
 */
package com.valdanor.pdd_av_foundation.playcontrol.listener;

import android.os.Bundle;

public interface PlayStateCallback {
    default void onError(int what, Bundle bundle) {
    }

    default void onData(int what, byte[] data, Bundle bundle) {
    }

    default void onEvent(int what, Bundle bundle) {
    }
}
