/*
 * Callback for an event type tagged with a session id and a Bundle.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.common;

import android.os.Bundle;

public interface TaggedEventListener {
    public void onTaggedEvent(int eventType, String sessionId, Bundle bundle);
}
