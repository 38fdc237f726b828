/*
 * Wraps a native reverb engine. init loads the audio engine library through AudioEngineAPI and
 * creates a native context whose handle is kept in nativeAudioEngine. setReverbMode,
 * setReverbEnable and process forward to that handle, and release frees it. Every call first
 * checks that the library is loaded and the handle is nonzero, so calls made before a successful
 * init, or after release, return false or 0 without reaching native code.
 */
package com.dratalix.audio.audioenginesdk;

import com.valdanor.logger.Logger2;

public class AEReverbProcess {

    private static final String TAG = "ReverbProcess";

    /**
     * Native context handle; zero means it was never created, init failed, or it was already
     * released.
     */
    private long nativeAudioEngine = 0;

    private int mSampleRate = 0;
    private int mChannel = 0;

    public boolean init(int sampleRate, int channels) {
        Logger2.info(TAG, "init sampleRate " + sampleRate + " channels " + channels);

        // Loading succeeds at most once per process, so a repeat init reuses the loaded library;
        // success is judged by the loaded flag on the next line.
        AudioEngineAPI.loadLibrariesOnce(null);
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) {
            return false;
        }
        // The sample rate is kept because process passes it to the native call on every buffer.
        mSampleRate = sampleRate;
        mChannel = channels;

        nativeAudioEngine = AEReverbProcess.AudioEngineInit(sampleRate, channels);
        // A zero handle from native init counts as failure, and later calls then do nothing.
        return nativeAudioEngine != 0;
    }

    // 设置混响模式
    public boolean setReverbMode(int mode) {
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) {
            return false;
        }
        if (nativeAudioEngine == 0) return false;
        // The native setters report success as 0; any other code maps to false.
        return AudioEngineSetReverbMode(nativeAudioEngine, mode) == 0;
    }

    // 开启/关闭 混响效果
    public boolean setReverbEnable(int enable) {
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) {
            return false;
        }
        if (nativeAudioEngine == 0) return false;
        return AudioEngineSetReverbEnable(nativeAudioEngine, enable) == 0;
    }

    // 对 inData 添加混响后输出到 outData
    // offset 输入数据的偏移量
    // length inData 的有效长度
    // 返回底层处理结果，未加载或未初始化时返回 0
    public int process(byte[] inData, byte[] outData, int offset, int length) {
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) {
            return 0;
        }
        if (nativeAudioEngine == 0) return 0;
        // offset and length describe the valid part of inData; the result is returned as the
        // native layer gives it.
        return AudioEngineProcess(nativeAudioEngine, inData, outData, offset, mSampleRate, length);
    }

    public boolean release() {
        Logger2.info(TAG, "release called");

        if (!AudioEngineAPI.isAudioEngineSoLoaded()) {
            return false;
        }
        if (nativeAudioEngine != 0) {
            int ret = AudioEngineRelease(nativeAudioEngine);
            // The handle is cleared even when native release fails, so a second release returns
            // true without calling native code.
            nativeAudioEngine = 0;
            return ret == 0;
        }
        return true;
    }

    static private native long AudioEngineInit(int sampleRate, int channels);

    static private native int AudioEngineProcess(long jcontext, byte[] inData, byte[] outData, int offset, int sampleRate, int length);

    static private native int AudioEngineRelease(long jcontext);

    static private native int AudioEngineSetReverbMode(long jcontext, int mode);

    static private native int AudioEngineSetReverbEnable(long jcontext, int enable);
}
