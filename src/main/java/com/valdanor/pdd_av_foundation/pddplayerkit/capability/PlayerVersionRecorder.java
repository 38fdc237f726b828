package com.valdanor.pdd_av_foundation.pddplayerkit.capability;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The time spent getting the core's version that has not been reported yet; taking it resets it.
 * Nothing in this build adds to it (the version is read from the capability cache), so a session
 * finds nothing pending and reports no duration.
 */
public class PlayerVersionRecorder {
    private static final AtomicLong pending = new AtomicLong();

    public static long takePendingCount() {
        return pending.getAndSet(0L);
    }
}
