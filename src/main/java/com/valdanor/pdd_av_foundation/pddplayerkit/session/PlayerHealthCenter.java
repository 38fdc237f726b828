package com.valdanor.pdd_av_foundation.pddplayerkit.session;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the last play state of every live session (started, paused, stopped). Sessions are held
 * weakly.
 */
public class PlayerHealthCenter {
    private static final int STATE_STARTED = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_STOPPED = 3;

    private static final PlayerHealthCenter INSTANCE = new PlayerHealthCenter();
    private final Map<PlayerSession, Integer> states = new WeakHashMap<>();

    public static PlayerHealthCenter getInstance() {
        return INSTANCE;
    }

    public void onStart(WeakReference<PlayerSession> sessionRef) {
        update(sessionRef, STATE_STARTED);
    }

    public void onPause(WeakReference<PlayerSession> sessionRef) {
        update(sessionRef, STATE_PAUSED);
    }

    public void onStop(WeakReference<PlayerSession> sessionRef) {
        update(sessionRef, STATE_STOPPED);
    }

    /** A new session starts out stopped. */
    public void register(WeakReference<PlayerSession> sessionRef) {
        update(sessionRef, STATE_STOPPED);
    }

    public void unregister(WeakReference<PlayerSession> sessionRef) {
        PlayerSession session = sessionRef != null ? sessionRef.get() : null;
        if (session != null) {
            synchronized (states) {
                states.remove(session);
            }
        }
    }

    /** A refreshed session keeps its state; one not seen before counts as stopped. */
    public void onRefresh(WeakReference<PlayerSession> sessionRef) {
        PlayerSession session = sessionRef != null ? sessionRef.get() : null;
        if (session != null) {
            synchronized (states) {
                if (!states.containsKey(session)) {
                    states.put(session, STATE_STOPPED);
                }
            }
        }
    }

    private void update(WeakReference<PlayerSession> sessionRef, int state) {
        PlayerSession session = sessionRef != null ? sessionRef.get() : null;
        if (session != null) {
            synchronized (states) {
                states.put(session, state);
            }
        }
    }
}
