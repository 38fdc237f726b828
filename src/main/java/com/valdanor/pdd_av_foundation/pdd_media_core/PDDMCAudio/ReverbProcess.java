/*
 * Wraps a native reverb engine behind a long handle: init loads the native libraries and creates
 * the engine, the setters and process forward to it, and release frees it. A handle of 0 means no
 * engine, so the setters and process return false or 0 until init succeeds and again after
 * release.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCAudio;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronApi;

public class ReverbProcess {
    private static final String TAG = "ReverbProcess";

    /**
     * Engine handle from AudioEngineInit; 0 is the not-initialised state checked by the setters,
     * process and release.
     */
    private long nativeAudioEngine = 0;

    private int _sampleRate;
    private int _channel;

    public boolean init(int sampleRate,int channel){
        _sampleRate = sampleRate;
        _channel = channel;
        Logger2.info(TAG,"init sampleRate "+sampleRate + " channels "+channel);
        TronApi.loadTronLib();
        // init does not free an engine left by an earlier init, so call release first when
        // reinitialising.
        nativeAudioEngine = AudioEngineInit(sampleRate,channel);
        return nativeAudioEngine != 0;
    }

    public boolean setReverbMode(int reverbMode){
        if(nativeAudioEngine == 0){
            return false;
        }

        int ret = AudioEngineSetReverbMode(nativeAudioEngine,reverbMode);
        return ret == 0;
    }


    public boolean setReverbEnable(int reverbEnable){
        if(nativeAudioEngine == 0){
            return false;
        }

        int ret = AudioEngineSetReverbEnable(nativeAudioEngine,reverbEnable);
        return ret == 0;
    }


    public int process(byte[] in, byte[] out,int inOffset,int outOffset){
        if(nativeAudioEngine == 0){
            return 0;
        }

        // The sample rate stored by init is passed with every buffer; the return value comes
        // straight from the native engine.
        return  AudioEngineProcess(nativeAudioEngine,in,out,inOffset,_sampleRate,outOffset);
    }


    public boolean release(){
        Logger2.info(TAG,"release called");
        if(nativeAudioEngine != 0){
            int ret = AudioEngineRelease(nativeAudioEngine);
            // Clearing the handle makes a second release return true without calling native code.
            nativeAudioEngine = 0;
            return ret == 0;
        }else {
            return true;
        }
    }


    private static native long AudioEngineInit(int sampleRate,int channel);

    private static native int AudioEngineSetReverbMode(long audioEngine, int mode);



    private static native int AudioEngineSetReverbEnable(long audioEngine,int enable);


    private static native int AudioEngineProcess(long audioEngine,byte[] in,byte[] out,int inOffset,int sampleRate,int outOffset);


    private static native int AudioEngineRelease(long audioEngine);

}
