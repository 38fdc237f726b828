package com.valdanor.pdd_av_fundation.pddplayer.render3;

import android.os.Bundle;

/**
 * Callback contract that hands an event's result to the listener as an Android Bundle.
 */
public interface BundleEventListener {
    void onEvent(Bundle result);
}
