package com.dratalix.audio.audioenginesdk.fileplayer;

import android.media.AudioTimestamp;
import android.media.AudioTrack;

/**
 * Polls AudioTrack.getTimestamp for AudioTrackPositionTracker. Polls come every 10 ms until an
 * accepted timestamp is seen to advance, then every 10 s; a rejected timestamp starts over.
 */
public class AudioTimestampPoller {
    private static final long FAST_POLL_INTERVAL_US = 10_000L;
    private static final long SLOW_POLL_INTERVAL_US = 10_000_000L;

    private final AudioTrack audioTrack;
    private final AudioTimestamp audioTimestamp = new AudioTimestamp();
    private long lastPollSystemTimeUs = -1;
    private long acceptedPositionFrames = -1;
    private boolean advancing = false;

    public AudioTimestampPoller(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    }

    /** Returns true when a new timestamp was read, to be judged by accept or reject. */
    public boolean maybePollTimestamp(long systemTimeUs) {
        long interval = advancing ? SLOW_POLL_INTERVAL_US : FAST_POLL_INTERVAL_US;
        if (lastPollSystemTimeUs >= 0 && systemTimeUs - lastPollSystemTimeUs < interval) {
            return false;
        }
        lastPollSystemTimeUs = systemTimeUs;
        return audioTrack.getTimestamp(audioTimestamp);
    }

    public void acceptTimestamp() {
        if (acceptedPositionFrames >= 0 && audioTimestamp.framePosition > acceptedPositionFrames) {
            advancing = true;
        }
        acceptedPositionFrames = audioTimestamp.framePosition;
    }

    public void rejectTimestamp() {
        advancing = false;
        acceptedPositionFrames = -1;
    }

    public boolean hasAdvancingTimestamp() {
        return advancing;
    }

    public long getTimestampSystemTimeUs() {
        return audioTimestamp.nanoTime / 1000;
    }

    public long getTimestampPositionFrames() {
        return audioTimestamp.framePosition;
    }
}
