/*
 * Static entry to the native session handle, which makes sure the engine library is loaded first.
 * It returns 0 when loading failed.
 */
package com.dratalix.audio.audioenginesdk.enginesession;

import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;

public class AudioEngineSessionCPP {
    private static String TAG = "audio_engine_aeCpp";
    /**
     * Read once when the class is initialized, with false as the default.
     */
    private static boolean mABLoadSo = FeatureSwitchShell.getInstance().getBoolean("ab_audio_engine_ab_load_so_6610", false);

    public static void loadAudioEngineSo() {
        AudioEngineAPI.loadLibrariesOnce(null);
        Logger2.info(TAG, "loadLibrariesOnce");
    }

    public AudioEngineSessionCPP() {
        AudioEngineAPI.loadLibrariesOnce(null);
        Logger2.info(TAG, "audio engine session create");
    }

    public static long getAESessionHandler() {
        // With the switch on, a load is attempted right here. With it off, the handle depends on
        // an earlier load through loadAudioEngineSo or the constructor.
        if (mABLoadSo) {
            Logger2.info(TAG, "getAESessionHandler mABLoadSo");
            AudioEngineAPI.loadLibrariesOnce(null);
        }
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) {
            return 0;
        }
        return JNIGetAEHandler();
    }

    private static native long JNIGetAEHandler();
}
