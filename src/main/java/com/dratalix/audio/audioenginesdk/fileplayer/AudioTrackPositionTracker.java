package com.dratalix.audio.audioenginesdk.fileplayer;

import android.media.AudioTrack;
import android.os.Build;

import com.valdanor.logger.Logger2;

import java.lang.reflect.Method;

/**
 * Estimates the playback position in microseconds for one AudioTrack. It uses polled hardware
 * timestamps while they advance; otherwise it uses the playhead, smoothed against the system
 * clock. A ramp blends the two sources whenever it switches between them.
 */
public class AudioTrackPositionTracker {
    private static final String TAG = "AudioTrackPositionTracker";
    private final long[] playheadOffsets;
    private int outputSampleRate;
    private Method getLatencyMethod;
    private long latencyUs;
    private long lastLatencySampleTimeUs;
    private int playheadOffsetCount = 0;
    private long smoothedPlayheadOffsetUs;
    private long lastPlayheadSampleTimeUs;
    private AudioTimestampPoller audioTimestampPoller;
    private long lastRawPlaybackHeadPosition;
    private int nextPlayheadOffsetIndex;
    private AudioTrack audioTrack;

    private long rawPlaybackHeadWrapCount;
    private static final int MAX_PLAYHEAD_OFFSET_COUNT = 10;
    private static final int MIN_PLAYHEAD_OFFSET_SAMPLE_INTERVAL_US = 30000;
    private static final int MIN_LATENCY_SAMPLE_INTERVAL_US = 500000;
    private long passthroughWorkaroundPauseOffset;
    /**
     * Duration for which to smooth over sudden jumps in the reported position.
     */
    private static final long MODE_SWITCH_SMOOTHING_DURATION_US = 1_000_000L;

    /**
     * Maximum allowed deviation of a polled timestamp from the system clock or the playhead position.
     */
    private static final long MAX_AUDIO_TIMESTAMP_OFFSET_US = 5_000_000L;

    private long lastSystemTimeUs;
    private long lastPositionUs;
    private long previousModeSystemTimeUs;
    private long previousModePositionUs;
    private boolean lastSampleUsedGetTimestampMode;
    private static final long MAX_LATENCY_US = 5_000_000L;

    public AudioTrackPositionTracker(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                getLatencyMethod = AudioTrack.class.getMethod("getLatency", (Class<?>[]) null);
            } catch (NoSuchMethodException e) {
                // There's no guarantee this method exists. Do nothing.
            }
        }
        playheadOffsets = new long[MAX_PLAYHEAD_OFFSET_COUNT];
        latencyUs = 0L;
        audioTimestampPoller = new AudioTimestampPoller(audioTrack);
        outputSampleRate = audioTrack.getSampleRate();
    }

    /**
     * Returns the position in microseconds. When sourceEnded is true, the output latency is not
     * subtracted in playhead mode.
     */
    public long getCurrentPositionUs(boolean sourceEnded) {

        // Offset samples, timestamps and latency are refreshed only while playing. In other states
        // the offset samples and timestamps are cleared and the playhead position is used.
        boolean playing = this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        if (playing) {
            updateSyncParams();
        } else {
            resetSyncParams();
        }

        long systemTimeUs = System.nanoTime() / 1000;
        long positionUs;
        boolean useGetTimestampMode = this.audioTimestampPoller.hasAdvancingTimestamp();
        if (useGetTimestampMode) {
            // Calculate the position from the timestamp plus the time elapsed since it was taken.
            long timestampPositionFrames = audioTimestampPoller.getTimestampPositionFrames();
            long timestampPositionUs = framesToDurationUs(timestampPositionFrames);

            long elapsedSinceTimestampUs = systemTimeUs - audioTimestampPoller.getTimestampSystemTimeUs();
            positionUs = timestampPositionUs + elapsedSinceTimestampUs;

        } else {
            if (this.playheadOffsetCount == 0) {
                // We don't have any samples to compute a smoothed position.
                positionUs = getPlaybackHeadPositionUs();
            } else {
                // Base the position off the system clock (and a smoothed offset between it and the
                // playhead position) so as to prevent jitter in the reported positions.
                positionUs = systemTimeUs + this.smoothedPlayheadOffsetUs;
            }
            if (!sourceEnded) {
                // The position is clamped at 0 so that subtracting the latency early in playback
                // cannot make it negative.
                positionUs = Math.max(0, positionUs - this.latencyUs);
            }

        }

        // The first call starts with lastSampleUsedGetTimestampMode false. If the first call uses
        // playhead mode, no switch is seen and previousModeSystemTimeUs stays 0, so no ramp is
        // applied.
        if (lastSampleUsedGetTimestampMode != useGetTimestampMode) {
            // We've switched sampling modes.
            Logger2.info(TAG, "mode change, mode = " + useGetTimestampMode);
            previousModeSystemTimeUs = lastSystemTimeUs;
            previousModePositionUs = lastPositionUs;
        }
        long elapsedSincePreviousModeUs = systemTimeUs - previousModeSystemTimeUs;
        if (playing && elapsedSincePreviousModeUs < MODE_SWITCH_SMOOTHING_DURATION_US) {
            // Use a ramp to smooth between the old mode and the new one to avoid introducing a sudden
            // jump if the two modes disagree.
            long previousModeProjectedPositionUs = previousModePositionUs + elapsedSincePreviousModeUs;
            // A ramp access factor that starts at 0 (we're at the start of the ramp) and ends at 1000 (we're
            // at the end of the ramp).
            long rampAccess = (elapsedSincePreviousModeUs * 1000) / MODE_SWITCH_SMOOTHING_DURATION_US;
            // Example: 250 ms after a switch, rampAccess is 250, so the result is 25% new-mode
            // position and 75% old-mode projection. The ramp stops once 1 s has passed.
            positionUs = (positionUs * rampAccess + previousModeProjectedPositionUs * (1000 - rampAccess)) / 1000;
        }
        lastSystemTimeUs = systemTimeUs;
        lastPositionUs = positionUs;
        lastSampleUsedGetTimestampMode = useGetTimestampMode;
        return positionUs;
    }


    private void resetSyncParams() {
        playheadOffsetCount = 0;
        nextPlayheadOffsetIndex = 0;
        smoothedPlayheadOffsetUs = 0;
        lastPlayheadSampleTimeUs = 0;
        audioTimestampPoller = new AudioTimestampPoller(audioTrack);
    }

    private void updateSyncParams() {
        long playbackPositionUs = this.getPlaybackHeadPositionUs();
        // A zero position means the track is stopped or has not advanced yet. Sampling it would
        // record a false offset, so nothing is updated.
        if (playbackPositionUs == 0) {
            return;
        }
        long systemTimeUs = System.nanoTime() / 1000;
        long lastPlayheadSampleIntervalUs = systemTimeUs - lastPlayheadSampleTimeUs;
        if (lastPlayheadSampleIntervalUs >= MIN_PLAYHEAD_OFFSET_SAMPLE_INTERVAL_US) {
            // Take a new sample and update the smoothed offset between the system clock and the playhead.
            playheadOffsets[nextPlayheadOffsetIndex] = playbackPositionUs - systemTimeUs;
            // This is a ring of 10 slots. Once it is full, the oldest sample is overwritten, so
            // the average covers the last 10 samples taken at least 30 ms apart.
            nextPlayheadOffsetIndex = (nextPlayheadOffsetIndex + 1) % MAX_PLAYHEAD_OFFSET_COUNT;
            if (playheadOffsetCount < MAX_PLAYHEAD_OFFSET_COUNT) {
                playheadOffsetCount++;
            }
            lastPlayheadSampleTimeUs = systemTimeUs;
            smoothedPlayheadOffsetUs = 0;
            //取平均就是平滑
            for (int i = 0; i < playheadOffsetCount; i++) {
                // Each term is divided before summing, which drops a remainder per term. Example:
                // with a count of 2, the offsets -3 and -4 give -1 + -2 = -3 rather than -3.5.
                smoothedPlayheadOffsetUs += playheadOffsets[i] / playheadOffsetCount;
            }
        }

        // Timestamp polling and latency sampling only run above API 23.
        if (Build.VERSION.SDK_INT > 23) {
            updateTimestamp(systemTimeUs, playbackPositionUs);
            updateLatencyUs(systemTimeUs);
        }
    }

    private void updateTimestamp(long systemTimeUs, long playbackPositionUs) {
        if (!audioTimestampPoller.maybePollTimestamp(systemTimeUs)) {
            return;
        }

        long audioTimestampSystemTimeUs = audioTimestampPoller.getTimestampSystemTimeUs();
        long audioTimestampPositionFrames = audioTimestampPoller.getTimestampPositionFrames();
        // A timestamp is rejected if it is more than 5 s away from the system clock or from the
        // playhead position.
        if (Math.abs(audioTimestampSystemTimeUs - systemTimeUs) > MAX_AUDIO_TIMESTAMP_OFFSET_US) {
            audioTimestampPoller.rejectTimestamp();
            return;
        }

        long audioTimestampPositionUs = framesToDurationUs(audioTimestampPositionFrames);
        if (Math.abs(audioTimestampPositionUs - playbackPositionUs) > MAX_AUDIO_TIMESTAMP_OFFSET_US) {
            audioTimestampPoller.rejectTimestamp();
            return;
        }

        audioTimestampPoller.acceptTimestamp();
    }

    private void updateLatencyUs(long systemTimeUs) {
        if (getLatencyMethod == null) {
            return;
        }
        if (systemTimeUs - lastLatencySampleTimeUs >= MIN_LATENCY_SAMPLE_INTERVAL_US) {
            try {
                // Compute the audio track latency, excluding the latency due to the buffer (leaving
                // latency due to the mixer and audio hardware driver).
                latencyUs = (int) getLatencyMethod.invoke(audioTrack) * 1000L
                        - framesToDurationUs(audioTrack.getBufferSizeInFrames());
                // Sanity check that the latency is non-negative.
                latencyUs = Math.max(latencyUs, 0);
                // Sanity check that the latency doesn't exceed MAX_LATENCY_US.
                if (latencyUs > MAX_LATENCY_US) {
                    latencyUs = 0;
                }
            } catch (Exception e) {
                // Any failure turns off latency sampling for the rest of this tracker's life, and
                // latencyUs keeps its last value.
                getLatencyMethod = null;
            }
            lastLatencySampleTimeUs = systemTimeUs;
        }
    }

    private long framesToDurationUs(long frameCount) {
        // Multiplying before dividing keeps precision. Example: 24000 frames at 48000 Hz gives
        // 500000 µs.
        return (frameCount * 1000000L) / outputSampleRate;
    }

    private long getPlaybackHeadPositionUs() {
        return framesToDurationUs(getPlaybackHeadPosition());
    }

    private long getPlaybackHeadPosition() {
        int state = audioTrack.getPlayState();
        if (state == AudioTrack.PLAYSTATE_STOPPED) {
            // The audio track hasn't been started.
            return 0;
        }

        // The int position is read as an unsigned 32-bit count.
        long rawPlaybackHeadPosition = 0xFFFFFFFFL & audioTrack.getPlaybackHeadPosition();
        // Keep the last position if the raw position reads 0 while playing.
        if (Build.VERSION.SDK_INT <= 29 && rawPlaybackHeadPosition == 0 && lastRawPlaybackHeadPosition > 0
                && state == AudioTrack.PLAYSTATE_PLAYING) {
            return lastRawPlaybackHeadPosition;
        }

        // Wrap detection assumes this method is called at least once per 2^32 frames.
        if (lastRawPlaybackHeadPosition > rawPlaybackHeadPosition) {
            // The value must have wrapped around.
            rawPlaybackHeadWrapCount++;
        }
        lastRawPlaybackHeadPosition = rawPlaybackHeadPosition;
        // Each wrap adds 4294967296 frames to the raw value.
        return rawPlaybackHeadPosition + (rawPlaybackHeadWrapCount << 32);
    }
}
