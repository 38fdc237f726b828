/*
 * Receives player events and errors, each with an optional Bundle.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event;

import android.os.Bundle;

public interface EventSink {

    void onEvent(int event, Bundle args);

    void onError(int error, Bundle errorExtra);
}
