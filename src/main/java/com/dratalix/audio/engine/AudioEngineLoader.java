/*
 * Loads the native audio_engine library while holding the class lock, so concurrent callers load
 * it only once. A failure is logged and leaves the flag false, so a later call tries again; the
 * method returns whether the library is loaded.
 */
package com.dratalix.audio.engine;

import android.util.Log;

import com.valdanor.logger.Logger2;

public class AudioEngineLoader {

  private static volatile boolean loaded = false;

  public static Class<? extends AudioEngine> engineClass;

  public static boolean loadEngine() {
    synchronized (AudioEngineLoader.class) {
      if (!loaded) {
        try {
          System.loadLibrary("audio_engine");
          loaded = true;
          Logger2.info("audio_engine_spm", "audio engine load success");
        } catch (Throwable e) {
          loaded = false;
          Logger2.warn("audio_engine_spm", Log.getStackTraceString(e));
          Logger2.info("audio_engine_spm", "audio engine load fail");
        }
      }
      return loaded;
    }
  }
}
