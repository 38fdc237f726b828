/*
 * Implements AudioEngine as a sound pool on one AudioMultiFilesPlayer, in which each loaded sound
 * becomes a track keyed by an integer id. createSoundPool builds the mixer and the id-to-path map
 * and starts mixing, so it must precede load and play. setOnLoadCompleteListener must precede
 * load, because load calls the listener without a null check. Two feature switches read in the
 * constructor change the flow: one pauses the mixer thread when all sounds finish and resumes it
 * on play, and the other moves decoding from load to play, keeping only the path at load time.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.dratalix.audio.audioenginesdk.AudioFileMixer;
import com.dratalix.audio.engine.AudioEngine;
import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;

import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.Map;

public class AESoundPool implements AudioEngine {

  private static String TAG = "audio_engine_sound_pool";
  private AudioMultiFilesPlayer audioFileMixer_;

  /**
   * Ids are pre-incremented, so the first one is 10001; each load gets a fresh id, even for a path
   * that is already loaded.
   */
  private int fileIndexCounter = 10000;

  private Map<Integer, String> mapFileId;
  private IAudioMixEvent audioMixEvent = null;

  private AudioEngine.AudioEngineListener loadCompleteCallback;
  private boolean mAbPauseThread;
  private boolean isSoLoad_;
  private boolean mAbLazyLoad;
  private Object objectLock = new Object();
  /**
   * Set by isTronAVReady once both of its checks pass; nothing here clears it.
   */
  private boolean isTronSoLoad_;

  public AESoundPool() {

    mAbPauseThread = FeatureSwitchShell.getInstance().getBoolean("ab_sound_pool_pause_thread_6300", true);
    mAbLazyLoad = FeatureSwitchShell.getInstance().getBoolean("ab_sound_pool_lazy_load_6300", false);
    isTronSoLoad_ = false;
    isSoLoad_ = AudioEngineAPI.loadLibrariesOnce(null);
    Logger2.info(TAG, "is audio_engine.so load:" + isSoLoad_ + this);
  }

  /**
   * True only when the TronAV library is loaded and AudioFileMixer reports the soft decoder ready;
   * once true, the result stays cached in isTronSoLoad_.
   */
  public boolean isTronAVReady() {
    if (AudioEngineAPI.isTronAVSoLoaded()) {
      Logger2.info(TAG, "mIsABUseAESoundPool isTronAVSoLoaded");
      if (AudioFileMixer.isSoftDecoderReady()) {
        isTronSoLoad_ = true;
        Logger2.info(TAG, "iPDDSoundPoolClass = tronAv so isSoftDecoderReady true");
      } else {
        Logger2.info(TAG, "iPDDSoundPoolClass = tronAv so isSoftDecoderReady false");
      }
    } else {
      Logger2.info(TAG, "isTronAVSoLoaded false");
    }
    return isTronSoLoad_;
  }

  public void createSoundPool(int maxStreams, int streamType, int srcQuality) {
    if (mAbPauseThread) {
      Logger2.info(TAG, "smAbPauseThread");
      // Without this switch, audioMixEvent stays null and the mixer gets no event sink, so its
      // thread is not paused here.
      audioMixEvent = new IAudioMixEvent() {
        @Override
        public void onAudioMixStart() {

        }

        @Override
        public void onAudioMixFinished() {
          Logger2.info(TAG, "soundPool all file finish");
          // With lazy load, every file is removed once all have finished, and play then decodes
          // again from the path stored in mapFileId.
          audioFileMixer_.pauseThread();

          if (mAbLazyLoad) {
            audioFileMixer_.removeAllFiles();
          }
        }

        @Override
        public void onAudioMixError() {

        }
      };
    }
    audioFileMixer_ = new AudioMultiFilesPlayer(audioMixEvent);
    // Mixing starts right away, before any sound is loaded; play later starts the individual
    // tracks.
    audioFileMixer_.startAudioMix(false);
    mapFileId = new HashMap<>();
  }

  public void autoPause() {
    Logger2.info(TAG, "auto pause" + this);
    if (audioFileMixer_ != null) {
      audioFileMixer_.pause();
    }
  }

  public void autoResume() {
    Logger2.info(TAG, "auto resume" + this);
    if (audioFileMixer_ != null) {
      audioFileMixer_.play();
    }
  }

  public void release() {
    Logger2.info(TAG, "release" + this);
    if (audioFileMixer_ != null) {
      audioFileMixer_.stopAudioMix();
    }
  }

  public void stop(int fileId) {
    Logger2.info(TAG, "stop fileId:" + fileId);
    if (audioFileMixer_ != null) {
      // Removes only the mixer track; the id's path stays in mapFileId, so with lazy load a later
      // play reloads it.
      audioFileMixer_.removeFileId(fileId);
    }
  }

  public int load(String path, int priority) {
    int fileId = ++fileIndexCounter;
    // Lazy load only records the path and reports success (status 0) at once, before any decoding.
    if (mAbLazyLoad) {
      mapFileId.put(fileId, path);
      loadCompleteCallback.onEngineEvent(this, fileId, 0);
      return fileId;
    }
    int status = audioFileMixer_.loadAudioFile(path, fileId, false, true);
    // When the load fails, the listener is not called, but the id is still returned.
    if (status == 0) {
      mapFileId.put(fileId, path);
      loadCompleteCallback.onEngineEvent(this, fileId, 0);
    }

    Logger2.info(TAG, "load path:" + path + ",fileId:" + fileId);
    return fileId;
  }

  public void unload(int fileId) {

  }

  public int load(
      FileDescriptor fd,
      String path,
      long offset,
      long length,
      int priority) {
    Logger2.info(TAG, "load path:" + path + ",fd:" + fd);
    // Returns -1 when the libraries did not load; the path-only overload has no such check.
    if (!isSoLoad_) {
      return -1;
    }
    int fileId = ++fileIndexCounter;
    if (mAbLazyLoad) {
      mapFileId.put(fileId, path);
      loadCompleteCallback.onEngineEvent(this, fileId, 0);
      return fileId;
    }
    int status = audioFileMixer_.loadAudioFile(path, fileId, false, true);
    // A null path gets no map entry and no listener call, just like a failed load.
    if (status == 0 && path != null) {
      mapFileId.put(fileId, path);
      loadCompleteCallback.onEngineEvent(this, fileId, 0);
    }

    return fileId;
  }

  public int play(
      int fileId,
      float leftVolume,
      float rightVolume,
      int priority,
      int loop,
      float rate) {
    Logger2.info(TAG, "play soundId:" + fileId + ",ab:");

    // With lazy load the file is decoded again on each play, and a failed load is only logged.
    if (mAbLazyLoad) {
      String path = mapFileId.get(fileId);
      int status = audioFileMixer_.loadAudioFile(path, fileId, false, true);
      if (status != 0) {
        Logger2.info(TAG, "status != 0 play soundId:" + fileId + ",path:" + path);
      }
    }

    audioFileMixer_.startFileMix(fileId);
    Logger2.info(TAG, "play status:" + fileId);
    // Resumes the mixer thread that onAudioMixFinished paused.
    if (mAbPauseThread) {
      audioFileMixer_.resumeThread();
    }

    return fileId;
  }

  public void setOnLoadCompleteListener(AudioEngine.AudioEngineListener engineListener) {
    Logger2.info(TAG, "setOnLoadCompleteListener");
    loadCompleteCallback = engineListener;
  }
}
