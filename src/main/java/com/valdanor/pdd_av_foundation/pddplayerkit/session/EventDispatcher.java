package com.valdanor.pdd_av_foundation.pddplayerkit.session;

import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Watches the events a session hands out and remembers whether one went out after the session
 * had started releasing (-20005), which the session reports as use after release.
 */
public class EventDispatcher {
    private final WeakReference<PlayerSession> sessionRef;
    private volatile boolean usedAfterRelease;

    public EventDispatcher(PlayerSession session) {
        sessionRef = new WeakReference<>(session);
    }

    public void dispatch(int event, Bundle bundle) {
        PlayerSession session = sessionRef.get();
        if (session == null || session.getStateMachine().hasTargetState(-20005)) {
            usedAfterRelease = true;
        }
    }

    public boolean isUsedAfterRelease() {
        return usedAfterRelease;
    }
}
