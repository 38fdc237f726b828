package com.dratalix.audio.audioenginesdk;

import java.util.HashMap;

/**
 * Wrapper over the native echo canceller (and its denoise model). context is the native handle.
 * If the native library did not load, nothing native is called: init and the other calls return
 * false or -1 and the handle stays 0.
 */
public class AECProcess {

    public long context;

    private static boolean soLoaded() {
        AudioEngineAPI.loadLibrariesOnce(null);
        return AudioEngineAPI.isAudioEngineSoLoaded();
    }

    public boolean init(int sampleRate, int channels, boolean isLinkMode, boolean isHeadset) {
        if (!soLoaded()) {
            return false;
        }
        context = JNIInit(sampleRate, channels, isLinkMode, isHeadset);
        return context != 0;
    }

    public void setPnnParam(byte[] netBuf, byte[] weightBuf) {
        if (!soLoaded() || context == 0) {
            return;
        }
        JNISetPnnParam(context, netBuf, weightBuf);
    }

    public int process(byte[] inData, byte[] outData, int dataLen, int sampleRate, int channels) {
        if (!soLoaded() || context == 0) {
            return -1;
        }
        return JNIProcess(context, inData, outData, dataLen, sampleRate, channels);
    }

    public int renderData(byte[] data, int dataLen, int sampleRate, int channels) {
        if (!soLoaded() || context == 0) {
            return -1;
        }
        return JNIRenderData(context, data, dataLen, sampleRate, channels);
    }

    public int getInOutAmplitude(HashMap<String, Float> reportMap) {
        if (!soLoaded() || context == 0) {
            return -1;
        }
        return JNIGetInOutAmplitude(context, reportMap);
    }

    public int releaseRes() {
        if (!soLoaded() || context == 0) {
            return -1;
        }
        int ret = JNIRelease(context);
        context = 0;
        return ret;
    }

    private native long JNIInit(int sampleRate, int channels, boolean isLinkMode, boolean isHeadset);

    private native void JNISetPnnParam(long handle, byte[] netBuf, byte[] weightBuf);

    private native int JNIProcess(long handle, byte[] inData, byte[] outData, int dataLen, int sampleRate, int channels);

    private native int JNIRenderData(long handle, byte[] data, int dataLen, int sampleRate, int channels);

    private native int JNIGetInOutAmplitude(long handle, HashMap<String, Float> reportMap);

    private native int JNIRelease(long handle);
}
