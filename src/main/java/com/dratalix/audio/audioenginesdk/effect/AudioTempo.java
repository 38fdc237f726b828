/*
 * Wraps a native tempo changer held by a handle. The constructor loads the engine library and
 * creates the handle, setTempo passes a speed ratio to it, the two process overloads run PCM bytes
 * through it, and releaseTempo frees it. Each public method returns early (false, -1, the input
 * itself, or nothing) when the library is not loaded. The public methods are synchronized on the
 * instance, so two of them never use the handle, ratio_ or the shared output buffer at the same
 * time.
 */
package com.dratalix.audio.audioenginesdk.effect;

import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.valdanor.logger.Logger2;

import java.nio.ByteBuffer;

public class AudioTempo {
    private static String TAG = "audio_engine_tempo";
    /**
     * Native handle from JNIInitTempo. It stays 0 when the library failed to load and is set back
     * to 0 by releaseTempo.
     */
    private long mHandler = 0;
    private float ratio_ = 1.0f;
    private int tempoBufferLen_ = 4096*10;
    /**
     * Output storage for process(ByteBuffer). It grows when the input needs more room, and every
     * returned buffer shares its array.
     */
    private ByteBuffer tempoBuffer_ = ByteBuffer.allocate(tempoBufferLen_);
    public AudioTempo(int sampleRate, int channelCount) {
        AudioEngineAPI.loadLibrariesOnce(null);
        if (AudioEngineAPI.isAudioEngineSoLoaded()) {
            Logger2.info(TAG, "sr:" + sampleRate + ", ch:" + channelCount);
            mHandler = JNIInitTempo(sampleRate, channelCount);
        }
    }
    public synchronized boolean setTempo(float ratio) {
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) {
            return false;
        }
        Logger2.info(TAG, "ratio:" + ratio);
        // Ratios outside 0.2 to 4.0 are rejected before any native call. ratio_ changes only when
        // the native side accepts the value.
        if (ratio < 0.2 || ratio > 4.0) {
            return false;
        }
        if (JNISetTempo(mHandler, ratio)) {
            ratio_ = ratio;
            return true;
        }
        return false;
    }
    public synchronized int process(ByteBuffer audioBuffer, ByteBuffer buffer) {
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) {
            return -1;
        }
        // The length passed is the input's capacity, not its remaining bytes. The heap path needs
        // both buffers to be array-backed.
        return audioBuffer.isDirect() ? JNIDirectProcess(mHandler, audioBuffer, buffer, audioBuffer.capacity()) : JNIProcess(mHandler, audioBuffer.array(), buffer.array(), audioBuffer.capacity());
    }
    public synchronized ByteBuffer process(ByteBuffer buffer) {
        // Without the engine library the input comes back unprocessed.
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) {
            return buffer;
        }
        // Expected output is about input/ratio bytes. For example, a 40960-byte input at ratio 0.5
        // needs 81920 bytes, so the buffer is replaced with one of 81921.
        if (buffer.capacity()/ratio_ > tempoBufferLen_) {
            tempoBufferLen_ = (int)(buffer.capacity()/ratio_) + 1;
            Logger2.info(TAG, "ratio_:" + ratio_+",capacity:"+buffer.capacity());
            tempoBuffer_ = ByteBuffer.allocate(tempoBufferLen_);
        }
        int outLen = JNIProcess(mHandler, buffer.array(), tempoBuffer_.array(), buffer.capacity());
        // The native result is clamped so the wrap below stays inside the array.
        if (outLen > tempoBufferLen_) {
            Logger2.error(TAG, "outLen:" + outLen + ", tempoBufferLen_:" + tempoBufferLen_+",inputLen:"+buffer.capacity()+",ratio:"+ratio_);
            outLen = tempoBufferLen_;
        }
        // The result wraps tempoBuffer_'s array, so the next call overwrites what an earlier
        // caller still holds.
        return ByteBuffer.wrap(tempoBuffer_.array(), 0, outLen);
    }
    public synchronized void releaseTempo() {
        if (!AudioEngineAPI.isAudioEngineSoLoaded() || mHandler == 0) {
            return;
        }
        JNIRelease(mHandler);
        // Zeroing the handle makes any later release a no-op.
        mHandler = 0;
    }
    // native method
    private native long JNIInitTempo(int sampleRate, int channelCount);

    private native boolean JNISetTempo(long handler, float ratio);

    private native int JNIDirectProcess(long handler, ByteBuffer inBuffer,
                                        ByteBuffer outBuffer, int bufferSize);

    private native int JNIProcess(long handler, byte[] inArray, byte[] outArray, int bufferSize);

    private native void JNIRelease(long handler);
}
