/*
 * Acts as a process-wide gate for native audio libraries. loadLibrariesOnce loads the engine
 * library under the class lock, retrying on later calls until one succeeds, and first loads the
 * TronAV library when a feature switch is on. Other classes call isAudioEngineSoLoaded before any
 * native call.
 */
package com.dratalix.audio.audioenginesdk;

import android.content.Context;

import com.dratalix.audio.engine.AudioEngineLoader;
import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.loader.TronAvLoader;

public class AudioEngineAPI {

    private static final String TAG = "audio_engine";

    /**
     * The feature switch is read once, at class initialization, and defaults to false.
     */
    private static boolean mABLoadTronSo = FeatureSwitchShell.getInstance().getBoolean("ab_audio_engine_ab_load_so_6610", false);

    private static volatile boolean sIsLibLoaded = false;

    private static volatile boolean sIsTronLibLoaded = false;

    private static final IAudioEngineSoLoader mLibLoader = new IAudioEngineSoLoader() {

        @Override
        public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException {
            System.loadLibrary(libName);
        }
    };

    public Context mContext;

    public static boolean loadLibrariesOnce(IAudioEngineSoLoader libLoader) {
        // This check runs without the lock; the load itself takes the class lock inside
        // isTronAVSoLoaded.
        if (mABLoadTronSo && !sIsTronLibLoaded) {
            isTronAVSoLoaded();
            Logger2.info(TAG, "load tronav");
        }
        synchronized (AudioEngineAPI.class) {
            // A failed load leaves the flag false, so the next call tries again.
            if (!sIsLibLoaded) {
                sIsLibLoaded = AudioEngineLoader.loadEngine();
            }
            return sIsLibLoaded;
        }
    }

    public static boolean isAudioEngineSoLoaded() {
        synchronized (AudioEngineAPI.class) {
            return sIsLibLoaded;
        }
    }

    public static boolean isTronAVSoLoaded() {
        synchronized (AudioEngineAPI.class) {
            // This calls the loader on every invocation and overwrites the flag with its latest
            // result.
            sIsTronLibLoaded = TronAvLoader.loadTronAv();
            return sIsTronLibLoaded;
        }
    }
}
