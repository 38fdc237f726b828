/*
 * Plays 16-bit PCM audio pulled from an AudioFileMixDataProbe through an Android AudioTrack in
 * stream mode, running a loop on an audio-priority background thread. Callers run initPlay first,
 * which sizes a 10 ms buffer and creates the track, then startPlay, which starts the track and the
 * loop, and finally stopPlay, which ends the loop, joins it and releases the track. The volatile
 * flags keepAlive, isPlaying and isPause are how the caller's thread steers the loop, and
 * mPauseWait parks the loop while paused. The lock monitor guards the callback and the track
 * against the loop. A PlayDataCallback is told about each played buffer, the first frame after a
 * start or resume, and when data runs out by finishing or by error.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.os.SystemClock;

import com.dratalix.audio.audioenginesdk.enginesession.AudioEngineSession;
import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class AudioPlayer {
    private static final String TAG = "audio_engine_AudioPlayer";
    private static final int BUFFERS_PER_SECOND = 100;
    private static final int CALLBACK_BUFFER_SIZE_MS = 10;
    private static final int BITS_PER_SAMPLE = 16;
    private static final long AUDIO_TRACK_THREAD_JOIN_TIMEOUT_MS = 2000;

    /**
     * When true, pausing parks the loop thread on mPauseWait instead of letting it keep writing
     * silence. stopThread also only wakes the parked thread when this is true.
     */
    public boolean mIsABAudioPlayerSilent = true;
    /**
     * Read once per instance from the feature switch, with a default of true. It enables the
     * amplitude statistics gathered in the loop.
     */
    public boolean mIsABSoundPoolReport = FeatureSwitchShell.getInstance().getBoolean("ab_audio_engine_sound_pool_report_660", true);
    /**
     * When true, pause and play also pause and restart the AudioTrack itself.
     */
    public boolean mIsABAudioTrack = FeatureSwitchShell.getInstance().getBoolean("ab_audio_engine_sound_audio_track_6290", true);

    private AudioTrack audioTrack = null;
    private AudioTrackPositionTracker audioTrackPositionTracker = null;
    private AudioPlayThread audioPlayThread = null;
    private boolean voip = false;
    /**
     * Holds one 10 ms block of PCM. initPlay sizes it, and the loop refills, writes and rewinds it
     * on every pass.
     */
    private ByteBuffer byteBuffer;
    private int playAmpMax;
    private int playAmplitudeAvg;
    private int playCounts;
    private Object lock = new Object();
    /**
     * Makes the loop call onPlayerStart once on the next pass. startPlay, play and resumeThread
     * set it again.
     */
    private boolean isFirstFrame = true;
    private PlayDataCallback playDataCallback = null;
    private AudioFileMixDataProbe audioDataProbe = null;
    private Thread innerThread = null;
    private volatile boolean keepAlive = true;
    private volatile boolean isPlaying = true;
    private volatile boolean isPause = false;
    private Object mPauseWait = new Object();

    public AudioPlayer(AudioFileMixDataProbe audioDataProbe, boolean voip){
        this.audioDataProbe = audioDataProbe;
        this.voip = voip;
    }

    /**
     * Writes from the buffer's backing array starting at its array offset, so the buffer's
     * position is ignored. Returns -1 when there is no track, which the loop treats as a fatal
     * write error.
     */
    private int writeAudioData(AudioTrack audioTrack, ByteBuffer byteBuffer, int sizeInBytes) {
        return audioTrack == null ? -1 : audioTrack.write(byteBuffer.array(), byteBuffer.arrayOffset(), sizeInBytes);
    }

    /**
     * Ending keepAlive alone would leave a parked loop waiting forever, so this also clears
     * isPause and wakes the loop.
     */
    public void stopThread() {
        Logger2.info(TAG, "stopThread");
        keepAlive = false;
        if (mIsABAudioPlayerSilent) {
            synchronized (mPauseWait) {
                isPause = false;
                mPauseWait.notifyAll();
            }
        }
    }

    /**
     * Unlike pause, this always sets isPause and leaves the AudioTrack running. The loop parks on
     * its next pass if the silent switch is on; otherwise it keeps writing silence.
     */
    public void pauseThread() {
        Logger2.info(TAG, "pauseThread");
        this.isPlaying = false;
        synchronized (mPauseWait) {
            isPause = true;
        }
    }

    public void resumeThread() {
        Logger2.info(TAG, "resumeThread");
        this.isPlaying = true;
        isFirstFrame = true;
        synchronized (mPauseWait) {
            isPause = false;
            mPauseWait.notifyAll();
        }
    }

    /**
     * With both switches on, the loop parks and the track stops consuming data. With only the
     * track switch on, the loop keeps writing zero-filled buffers.
     */
    public void pause() {
        Logger2.info(TAG, "pause");
        this.isPlaying = false;
        if (mIsABAudioPlayerSilent) {
            synchronized (mPauseWait) {
                isPause = true;
            }
        }
        if(mIsABAudioTrack) {
            if (audioTrack != null) {
                Logger2.info(TAG, "audio track pause");
                audioTrack.pause();
            }
        }
    }

    public void play() {
        Logger2.info(TAG, "play");
        this.isPlaying = true;
        isFirstFrame = true;
        if(mIsABAudioTrack){
            if (audioTrack != null) {
                Logger2.info(TAG, "audio track play");
                audioTrack.play();
            }
        }
        if (mIsABAudioPlayerSilent) {
            synchronized (mPauseWait) {
                isPause = false;
                mPauseWait.notifyAll();
            }
        }
    }

    /**
     * Returns 0 on success and 1 on any failure, releasing a partly created track. Example: at
     * 44100 Hz stereo the buffer is 2 bytes × 2 channels × 441 frames = 1764 bytes, which is 10
     * ms.
     */
    public int initPlay(int sampleRate,int channels) {
        Logger2.info(TAG, "init(sampleRate=" + sampleRate + ", channels=" + channels + ")");
        // Get the minimum buffer size required for the successful creation of an AudioTrack
        // object to be created in the MODE_STREAM mode. Note that this size doesn't guarantee a
        // smooth playback under load.
        byteBuffer = ByteBuffer.allocate(BITS_PER_SAMPLE / 8 * channels * (sampleRate / BUFFERS_PER_SECOND));
        Logger2.info(TAG, "byteBuffer.capacity: " + byteBuffer.capacity());
        // Any channel count other than 1 is treated as stereo.
        final int channelConfig = channelCountToConfiguration(channels);
        final int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        Logger2.info(TAG, "AudioTrack.getMinBufferSize: " + minBufferSize);
        // The track's buffer must hold at least one full 10 ms block, or every write would come up
        // short.
        if (minBufferSize < byteBuffer.capacity()) {
            Logger2.error(TAG, "AudioTrack.getMinBufferSize returns an invalid value.");
            return 1;
        }

        // Create an AudioTrack object in stream mode and initialize its associated audio
        // buffer. The size of this buffer determines how long an AudioTrack can play
        // before running out of data.
        if (audioTrack != null) {
            Logger2.error(TAG, "Conflict with existing AudioTrack.");
            return 1;
        }
        try {
            audioTrack = createAudioTrack(sampleRate, channelConfig, minBufferSize, voip);
            if(null != audioTrack) {
                audioTrackPositionTracker = new AudioTrackPositionTracker(this.audioTrack);
            }
        } catch (IllegalArgumentException e) {
            Logger2.warn(TAG, "create AudioTrack.", e);
            releaseAudioResources();
            return 1;
        }
        // It can happen that an AudioTrack object is created but is not in the correct
        // state due to other applications occupying the same resource, for example.
        if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Logger2.error(TAG, "Initialization of audio track failed.");
            releaseAudioResources();
            return 1;
        }
        return 0;
    }

    /**
     * Returns 0 on success and 2 on failure. The callback is stored before any check, so it stays
     * set even when this fails.
     */
    public int startPlay(PlayDataCallback playDataCallback) {

        this.playDataCallback = playDataCallback;
        if(null == audioTrack){
            Logger2.info(TAG, "startPlay null == audio track");
            return 2;
        }
        try {
            audioTrack.play();
        } catch (IllegalStateException e) {
            Logger2.warn(TAG, "startPlay ", e);
            releaseAudioResources();
            return 2;
        }
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            Logger2.error(TAG, "AudioTrack.play failed - incorrect state :" + audioTrack.getPlayState());
            releaseAudioResources();
            return 2;
        }
        // The loop reads keepAlive on every pass, so it must be true before the thread starts, or
        // the loop would exit immediately after an earlier stop.
        keepAlive = true;
        innerThread = ThreadPoolManager.getInstance().startTypeThread(ThreadName.AudioEngine, threadRunnable);
        Logger2.info(TAG, "thread pool");
        isFirstFrame = true;
        return 0;
    }

    /**
     * Joins the loop for at most 2 s. If the join times out, the track is still released, so the
     * loop's final stop may run against a released or null track. It checks for null under the
     * same lock.
     */
    public void stopPlay() {
        Logger2.info(TAG, "stopPlayout");
        if (innerThread != null) {
            stopThread();
            if (!joinUninterruptibly(innerThread, AUDIO_TRACK_THREAD_JOIN_TIMEOUT_MS)) {
                Logger2.error(TAG, "Join of AudioTrackThread timed out.");
            }
            innerThread = null;
        }
        releaseAudioResources();

        synchronized (lock) {
            playDataCallback = null;
        }
    }

    /**
     * Returns 0 until initPlay has created a track and its tracker.
     */
    public long getCurrentPositionUs(){
        if(null != audioTrackPositionTracker){
            return this.audioTrackPositionTracker.getCurrentPositionUs(false);
        }
        return 0;
    }

    /**
     * Each pass fills, optionally inspects, writes and then rewinds the same buffer. The loop ends
     * only when keepAlive is cleared by stopThread or by a negative write result.
     */
    private Runnable threadRunnable = new Runnable() {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // The write size is always the full capacity, even when the probe returned fewer
            // bytes, so every write is exactly 10 ms.
            int sizeInBytes = byteBuffer.capacity();
            byte[] dataTemp = new byte[sizeInBytes];
            while (keepAlive) {
                int size = 0;
                // The probe fills the byte buffer.
                if(isPlaying) {
                    size = audioDataProbe.probeAudioData(byteBuffer);

                    if (mIsABSoundPoolReport && 0 < size) {
                        byte[] byteArray = byteBuffer.array();
                        // Reads the buffer as two-byte samples, combining the high byte shifted by
                        // 8 with the low byte. The average moves halfway toward each sample's
                        // magnitude. Example: an average of 100 and a sample of 300 give 200.
                        for (int index = 0; index < size; index += 2) {
                            int amp = (short) (byteArray[index + 1] << 8);
                            amp += byteArray[index];
                            int absAmp = Math.abs(amp);
                            if (0 == playAmplitudeAvg) {
                                playAmplitudeAvg = absAmp;
                            }
                            if (playAmpMax < absAmp) {
                                playAmpMax = absAmp;
                            }
                            playAmplitudeAvg = (playAmplitudeAvg + absAmp) / 2;
                        }

                        ++playCounts;
                        // At 10 ms per full buffer, 500 buffers is about 5 s. Only the maximum is
                        // reset after a report; the running average carries over.
                        if(playCounts % 500 == 0) {
                            HashMap<String, Float> mapFloat = new HashMap<String, Float>(1);
                            mapFloat.put("sound_pool_amp_avg", new Float(playAmplitudeAvg));
                            mapFloat.put("sound_pool_amp_max", new Float(playAmpMax));
                            AudioEngineSession.shareInstance().reportPMMInfo(90703, null, null, mapFloat);

                            Logger2.info(TAG, "playCounts:" + playCounts + ",avg:" + playAmplitudeAvg);
                            playAmpMax = 0;
                        }
                    }
                }else{
                    // While playing is off, a zero-filled block is written so the track keeps
                    // receiving data. Its size counts as a full buffer, so no finish or error
                    // callback fires.
                    byteBuffer.put(dataTemp);
                    size = dataTemp.length;
                }

                if(mIsABAudioPlayerSilent){
                    try {
                        synchronized (mPauseWait) {
                            // Only this check parks the thread. It is woken by play, resumeThread
                            // or stopThread. An interrupt is logged and the loop simply continues.
                            if (isPause) {
                                Logger2.info(TAG, "pause wait");
                                mPauseWait.wait();
                                Logger2.info(TAG, "get notify");
                            }
                        }
                    } catch (InterruptedException e) {
                        Logger2.info(TAG, "exception:" + e.getMessage());
                    }
                }

                // No data from the probe. Silence is written instead, and the callback learns
                // whether the probe reached its end or failed. This repeats on every pass until
                // the loop is stopped.
                if(0 >= size){
                    byteBuffer.put(dataTemp);
                    if(null != playDataCallback){
                        if(audioDataProbe.isFinished()){
                            playDataCallback.onPlayDataFinished();
                        }else{
                            playDataCallback.onPlayDataError();
                        }
                    }
                }
                int bytesWritten = writeAudioData(audioTrack, byteBuffer, sizeInBytes);

                // Check number of bytes written.
                if (bytesWritten != sizeInBytes) {
                    Logger2.error(TAG, "AudioTrack.write played invalid number of bytes: " + bytesWritten);
                    // If a write() returns a negative value, an error has occurred.
                    // Stop playing and report an error in this case.
                    if (bytesWritten < 0) {
                        keepAlive = false;
                        Logger2.error(TAG, "AudioTrack.write failed: " + bytesWritten);
                    }
                }

                ((Buffer) byteBuffer).rewind();

                // Holding lock keeps stopPlay from clearing the callback while it is being called.
                synchronized (lock){
                    if (playDataCallback != null && isPlaying) {
                        playDataCallback.onPlayDataCallback(byteBuffer);
                    }

                    if(null != playDataCallback && isFirstFrame){
                        isFirstFrame = false;
                        playDataCallback.onPlayerStart();
                        Logger2.info(TAG, "isFirstFrame");
                    }
                }
            }

            // Stops playing the audio data. Since the instance was created in MODE_STREAM mode,
            // audio will stop playing after the last buffer that was written has been played.
            synchronized (lock) {
                if (audioTrack != null) {
                    Logger2.info(TAG, "Calling AudioTrack.stop...");
                    try {
                        audioTrack.stop();
                        Logger2.info(TAG, "AudioTrack.stop is done.");
                    } catch (IllegalStateException e) {
                        Logger2.error(TAG, "AudioTrack.stop failed: " + e.getMessage());
                    }
                }
            }
        }
    };

    /**
     * A voip player uses the voice-call stream and any other player uses the music stream. The
     * track's buffer is exactly the minimum size the platform reports.
     */
    private AudioTrack createAudioTrack(int sampleRate, int channelConfig, int minBufferSize, boolean voip) {
        Logger2.info(TAG, "createAudioTrack: " + voip);
        int streamType = AudioManager.STREAM_MUSIC;
        if (voip) {
            streamType = AudioManager.STREAM_VOICE_CALL;
        }
        AudioTrack audioTrack = new AudioTrack(streamType,
                sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                AudioTrack.MODE_STREAM);
        return audioTrack;
    }

    /**
     * Clears the field under lock so the loop's final stop sees either a live track or null.
     */
    private void releaseAudioResources() {
        Logger2.info(TAG, "releaseAudioResources");
        synchronized (lock) {
            if (audioTrack != null) {
                Logger2.info(TAG, "releaseAudioResources audioTrack.release() begin");
                audioTrack.release();
                audioTrack = null;
                Logger2.info(TAG, "releaseAudioResources audioTrack.release() end");
            }
        }
    }

    /**
     * Keeps waiting after an interrupt, recomputing the time left from the start time. Example:
     * with a 2000 ms timeout and an interrupt at 700 ms, it waits up to 1300 ms more. It then
     * restores the interrupt flag and reports whether the thread has ended.
     */
    private boolean joinUninterruptibly(final Thread thread, long timeoutMs) {
        final long startTimeMs = SystemClock.elapsedRealtime();
        long timeRemainingMs = timeoutMs;
        boolean wasInterrupted = false;
        while (timeRemainingMs > 0) {
            try {
                thread.join(timeRemainingMs);
                break;
            } catch (InterruptedException e) {
                // Someone is asking us to return early at our convenience. We can't cancel
                // this operation, but we should preserve the information and pass it along.
                wasInterrupted = true;
                final long elapsedTimeMs = SystemClock.elapsedRealtime() - startTimeMs;
                timeRemainingMs = timeoutMs - elapsedTimeMs;
            }
        }
        // Pass interruption information along.
        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }

    private int channelCountToConfiguration(int channels) {
        return (channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
    }

    /**
     * Runs the same loop as threadRunnable on a dedicated thread with the given name.
     */
    private class AudioPlayThread extends Thread{
        public AudioPlayThread(String name){
            super(name);
        }

        @Override
        public void run() {
            threadRunnable.run();
        }
    }

}
