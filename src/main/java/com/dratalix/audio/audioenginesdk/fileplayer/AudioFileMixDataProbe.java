/*
 * Wraps an AudioFileMixer that mixes audio files into PCM buffers, and keeps its own estimate of
 * the playback position. Each call to probeAudioData fills the caller's buffer from the mixer and
 * adds to a running sample count, scaled by the current play tempo. seekTo and setPlayRatio feed
 * the position estimate: a seek sets the base timestamp and clears the count, and an accepted
 * ratio changes how fast the count grows. The other methods pass straight through to the mixer.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import android.util.Log;

import com.dratalix.audio.audioenginesdk.AudioFileMixer;

import java.nio.ByteBuffer;

public class AudioFileMixDataProbe {

    private AudioFileMixer audioFileMixer;

    private static String TAG = "audio_engine_dp";
    private int mChannels;
    private int mSampleRate;

    private long playedSampleCount = 0;
    private long baseTimeStamp = 0;
    private float playTempo = 1.0f;

    public AudioFileMixDataProbe(int sampleRate, int channels) {
        audioFileMixer = new AudioFileMixer(sampleRate, channels);
        mSampleRate = sampleRate;
        mChannels = channels;

    }

    public long getFakeCurrentPosition() {
        // Microseconds are played samples over samples per second, plus the seek base; e.g. at
        // 44100 Hz mono, 44100 counted samples give 1,000,000 us past baseTimeStamp. The
        // rate-times-channels product is computed in int.
        return playedSampleCount * 1000L * 1000L / (mSampleRate * mChannels) + baseTimeStamp;
    }

    public int probeAudioData(ByteBuffer buffer) {
        // The buffer position goes back to 0 before the mixer writes, and the whole capacity is
        // counted, whatever the buffer's limit.
        buffer.rewind();

        int bufLen = buffer.capacity();

        // Bytes are scaled by tempo and then halved, counting 2 bytes per sample; e.g. capacity
        // 4096 at tempo 1.5 gives 6144, so 3072 samples are added.
        final long scaledBufLen = (long) ((long) bufLen * playTempo);
        playedSampleCount += scaledBufLen / 2;
        long fakeCurrent = getFakeCurrentPosition();

        return audioFileMixer.probeAudioData(buffer);
    }

    public int addFile(String path, int fileId, boolean mixloop, boolean otherLoop) {
        return audioFileMixer.addFile(path, fileId, mixloop, otherLoop);
    }

    public int loadFile(String path, int fileId, boolean mixloop, boolean otherLoop) {
        return audioFileMixer.loadFile(path, fileId, mixloop, otherLoop);
    }

    public void startFileMixer(int fileId) {
        audioFileMixer.startFileMix(fileId);
    }

    public void removeFile(int fileId) {
        audioFileMixer.removeFile(fileId);
    }

    public void removeAllFiles() {
        audioFileMixer.removeAllFiles();
    }

    public void setVolume(int fileId, float volume) {
        audioFileMixer.setVolume(fileId, volume);
    }

    public int startMixer() {
        return audioFileMixer.startMixer();
    }

    public void pause() {
        audioFileMixer.pause();
    }

    public void resume() {
        audioFileMixer.resume();
    }

    public void stopMixer() {
        audioFileMixer.stopMixer();
    }

    public boolean isFinished() {
        return audioFileMixer.isFinish();
    }

    public long getFileDuration() {
        return audioFileMixer.getFileDuration();
    }

    public void seekTo(int fileId, long position) {
        Log.i(TAG, "position:" + position);

        audioFileMixer.seekTo(fileId, position);
        // Clearing the count after setting the base makes the estimate restart from the seek
        // target.
        baseTimeStamp = position;
        playedSampleCount = 0;
    }

    public boolean setPlayRatio(int fileId, float scale) {
        boolean ret = audioFileMixer.setPlayRatio(scale);
        if (!ret)
            return false;

        // The tempo changes only when the mixer accepts the ratio, so a rejected ratio leaves
        // position counting at the old speed.
        playTempo = scale;
        return true;
    }
}
