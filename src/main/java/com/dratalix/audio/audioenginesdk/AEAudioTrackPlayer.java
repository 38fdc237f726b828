package com.dratalix.audio.audioenginesdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.nio.ByteBuffer;

/**
 * Plays PCM pulled from an IAudioTrackData through a streaming AudioTrack, 1024 frames a pull (the
 * file player's block), on the
 * audio engine thread. voip plays on the voice-call stream, otherwise music.
 */
public class AEAudioTrackPlayer {
    private static final String TAG = "audio_engine_track";
    private static final long THREAD_JOIN_TIMEOUT_MS = 2000;

    private final boolean mVoip;
    private AudioTrack mAudioTrack;
    private ByteBuffer mBuffer;
    private Thread mThread;
    private volatile boolean mKeepAlive;

    public AEAudioTrackPlayer(boolean voip) {
        mVoip = voip;
    }

    public int initPlay(int sampleRate, int channel) {
        return initPlay(sampleRate, channel, 0);
    }

    /**
     * bufferSize is the track's buffer in bytes; below the system minimum the minimum is used.
     * Returns 0, or -1 when the track could not be made.
     */
    public int initPlay(int sampleRate, int channel, int bufferSize) {
        int channelConfig = channel == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        mBuffer = ByteBuffer.allocate(1024 * channel * 2);
        try {
            mAudioTrack = new AudioTrack(mVoip ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC,
                    sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBufferSize, bufferSize), AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            Logger2.error(TAG, "create AudioTrack failed: " + e.getMessage());
            mAudioTrack = null;
        }
        if (mAudioTrack == null || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Logger2.error(TAG, "init AudioTrack failed sr:" + sampleRate + ",ch:" + channel);
            release();
            return -1;
        }
        Logger2.info(TAG, "initPlay sr:" + sampleRate + ",ch:" + channel + ",buffer:" + bufferSize);
        return 0;
    }

    public int startPlay(final IAudioTrackData data) {
        if (mAudioTrack == null || mThread != null) {
            return -1;
        }
        mAudioTrack.play();
        mKeepAlive = true;
        mThread = ThreadPoolManager.getInstance().startTypeThread(ThreadName.AudioEngine, new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                while (mKeepAlive) {
                    mBuffer.clear();
                    int size = data.onAudioTrackData(mBuffer);
                    if (size <= 0) {
                        // Nothing to play: a chunk of silence keeps the track's pace.
                        java.util.Arrays.fill(mBuffer.array(), (byte) 0);
                        size = mBuffer.capacity();
                    }
                    int written = mAudioTrack.write(mBuffer.array(), 0, Math.min(size, mBuffer.capacity()));
                    if (written < 0) {
                        Logger2.error(TAG, "AudioTrack.write failed: " + written);
                        mKeepAlive = false;
                    }
                }
            }
        });
        return 0;
    }

    public void stopPlay() {
        mKeepAlive = false;
        if (mThread != null) {
            try {
                mThread.join(THREAD_JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
        release();
    }

    private void release() {
        if (mAudioTrack != null) {
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                Logger2.info(TAG, "stop: " + e.getMessage());
            }
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }
}
