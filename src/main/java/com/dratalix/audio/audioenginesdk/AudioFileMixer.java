package com.dratalix.audio.audioenginesdk;

import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;

import java.nio.ByteBuffer;

/**
 * Owns one native mixer handle in context_, created in the constructor and cleared by stopMixer.
 * Every instance method passes that handle to native code.
 */
public class AudioFileMixer {

    /**
     * Field initializers run before the constructor body, so this flag is already set when the
     * constructor checks it.
     */
    private boolean mAbUseAERes = FeatureSwitchShell.getInstance().getBoolean("ab_sound_pool_use_ae_resample_6300", false);

    public AudioFileMixer(int samplerate, int channel) {
        context_ = JNIAudioFileMixer();
        // The output format is set right after the context is created, before any file is added.
        JNISetFormat(context_, samplerate, channel);
        if(mAbUseAERes) {
            JNIABUseAERes(context_,true);
        }
    }

    public int probeAudioData(ByteBuffer buffer) {
        // Both paths request buffer.capacity() bytes, ignoring position and limit. Heap buffers
        // pass their backing array, so array() throws for a buffer without an accessible one.
        if (buffer.isDirect())
            return JNIGetMixedDirectByteBufferData(context_, buffer, buffer.capacity());
        return JNIGetMixedByteData(context_, buffer.array(), buffer.capacity());
    }

    /**
     * add file to mixer and start mixing it
     *
     * @param path   file path
     * @param loop   play file in a loop
     * @param mute   mute flag passed to the native mixer
     *
     * @return result of the native add call
     */
    public int addFile(String path, int volume, boolean loop, boolean mute) {
        // Mixing starts even when the add result is nonzero. The add result is returned.
        int ret = JNIAddFile(context_, path, volume, loop, mute);
        startFileMix(volume);
        return ret;
    }

    /**
     * Only registers the file. Call startFileMix to begin mixing it.
     */
    public int loadFile(String path, int volume, boolean loop, boolean mute) {
        return JNIAddFile(context_, path, volume, loop, mute);
    }

    /**
     * add file to mixer and start mixing it
     *
     * @param path file path
     * @return result of the native add call
     */
    public int addFile(String path, int volume) {
        // Defaults to no looping and not muted.
        int ret = JNIAddFile(context_, path, volume, false, false);
        startFileMix(volume);
        return ret;
    }

    public int loadFile(String path, int volume) {
        return JNIAddFile(context_, path, volume, false, false);
    }

    public void startFileMix(int volume) {
        JNIStartFileMix(context_, volume);
    }

    /**
     * remove file from mixer
     *
     * @param fileIndex index of file to remove
     */
    public void removeFile(int fileIndex) {
        JNIRemoveFile(context_, fileIndex);
    }

    /**
     * remove all files
     */
    public void removeAllFiles() {
        JNIRemoveAllFiles(context_);
    }

    /**
     * set file volume
     *
     * @param file        file index
     * @param ratio       volume ratio
     */
    public void setVolume(int file, float ratio) {
        JNISetVolume(context_, file, ratio);
    }

    /**
     * start the mixer
     *
     * @return result of the native start call
     */
    public int startMixer() {
        return JNIBegin(context_);
    }

    /**
     * pause mixing and playing audio files
     */
    public void pause() {
        JNIPause(context_);
    }

    /**
     * resume mixing and playing audio files
     */
    public void resume() {
        JNIResume(context_);
    }

    /**
     * stop mixing and drop the native context
     *
     * @return always true
     */
    public boolean stopMixer() {
        JNIStop(context_);
        // After this, later calls on this instance pass a handle of 0 to native code.
        context_ = 0;
        return true;
    }

    /**
     * query mixer status
     *
     * @return true means finish, false means still going
     */
    public boolean isFinish() {
        return JNIIsFinish(context_);
    }

    /**
     * @return whether the soft decoder is ready
     */
    public static boolean isSoftDecoderReady() {
        // Static and needs no mixer context.
        return JNIIsSoftDecoderReady();
    }

    public void seekTo(int file, long time) {
        JNISeekTo(context_, file, time);
    }

    public long getFileDuration() {
        return JNIGetDuration(context_);
    }

    public boolean setPlayRatio(float ratio) {
        return JNIPlayRatio(context_, ratio);
    }

    private long context_;

    private native long JNIAudioFileMixer();

    private native void JNISetFormat(long jcontext, int samplerate, int channel);

    private native int JNIGetMixedByteData(long jcontext, byte[] data, int len);

    private native int JNIGetMixedDirectByteBufferData(long jcontext, ByteBuffer data, int len);

    private native int JNIAddFile(long jcontext, String path, int volume, boolean loop, boolean mute);

    private native int JNIStartFileMix(long jcontext, int volume);

    private native int JNIRemoveFile(long jcontext, int file_index);

    private native void JNIRemoveAllFiles(long jcontext);

    private native int JNISetVolume(long jcontext, int file, float ratio);

    private native int JNIBegin(long jcontext);

    private native void JNIPause(long jcontext);

    private native void JNIResume(long jcontext);

    private native void JNIStop(long jcontext);

    private native boolean JNIIsFinish(long jcontext);

    private static native boolean JNIIsSoftDecoderReady();

    private native void JNISeekTo(long jcontext, int file, long time);

    private native long JNIGetDuration(long jcontext);

    private native boolean JNIPlayRatio(long jcontext, float ratio);

    private native void JNIABUseAERes(long jcontext,boolean flag);

}
