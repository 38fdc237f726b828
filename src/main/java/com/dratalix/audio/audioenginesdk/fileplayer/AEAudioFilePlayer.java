/*
 * Plays a single audio file through one of two backends, picked once in the constructor from a
 * feature switch: AEAudioFilePlayerNew, or AudioMultiFilesPlayer with everything on track 0. Every
 * public method first checks that the native libraries loaded, then forwards to whichever backend
 * was created, so after a successful load exactly one of filePlayerNew and audioFileMixer_ is
 * non-null. Both backends call back into this object, which passes start, finish and error events
 * on to the optional listener in even_. Callers are expected to run initWithFilePath before start,
 * then use pause, play, seekTo and stop.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import android.os.Build;

import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;

public class AEAudioFilePlayer implements IAEAudioFilePlayerEven, IAudioMixEvent {

  private static String TAG = "audio_engine_aep";
  /**
   * Fixed at construction and selects the backend for the object's whole life.
   */
  private boolean mIsABUseNewFilePlayer;
  /**
   * Soft-decoder choice used by the two-argument initWithFilePath on the mixer backend; the
   * three-argument overload takes the choice from its caller instead.
   */
  private boolean mIsABUseSoftDecoder;
  private boolean isSoLoad_;
  /**
   * Optional listener; it stays null with the no-argument constructor, so events from either
   * backend are then dropped.
   */
  private IAEAudioFilePlayerEven even_;
  private AudioMultiFilesPlayer audioFileMixer_;
  private AEAudioFilePlayerNew filePlayerNew;

  public AEAudioFilePlayer() {
    mIsABUseNewFilePlayer = FeatureSwitchShell.getInstance().getBoolean("ab_js_audio_using_new_file_player", false);
    mIsABUseSoftDecoder = FeatureSwitchShell.getInstance().getBoolean("ab_js_audio_using_soft_decoder_6330", false);
    isSoLoad_ = false;
    isSoLoad_ = AudioEngineAPI.loadLibrariesOnce(null);
    // If the native libraries fail to load, neither backend is created, and each guarded method
    // returns early with -1, 0, false or nothing.
    if (!isSoLoad_) {
      return;
    }
    if (mIsABUseNewFilePlayer) {
      filePlayerNew = new AEAudioFilePlayerNew(this);
    } else {
      // Created without an event sink, so the mixer's finish and error callbacks do not reach this
      // object.
      audioFileMixer_ = new AudioMultiFilesPlayer();
      even_ = null;
    }
  }

  public AEAudioFilePlayer(IAEAudioFilePlayerEven even) {
    mIsABUseNewFilePlayer = FeatureSwitchShell.getInstance().getBoolean("ab_js_audio_using_new_file_player", false);
    mIsABUseSoftDecoder = FeatureSwitchShell.getInstance().getBoolean("ab_js_audio_using_soft_decoder_6330", false);
    isSoLoad_ = false;
    isSoLoad_ = AudioEngineAPI.loadLibrariesOnce(null);
    if (!isSoLoad_) {
      return;
    }
    if (mIsABUseNewFilePlayer) {
      // Passing this routes the new player's events through the IAEAudioFilePlayerEven methods
      // below and on to even_.
      filePlayerNew = new AEAudioFilePlayerNew(this);
      even_ = even;
    } else {
      audioFileMixer_ = new AudioMultiFilesPlayer(this);
      even_ = even;
    }
  }

  public int initWithFilePath(String filepath, boolean loop) {
    if (!isSoLoad_) {
      return -1;
    }
    Logger2.info(TAG, "filepath:" + filepath + ",loop:" + loop);
    // On the new backend, file errors reach the caller through onAudioError, which the new player
    // calls on this object, and the method itself returns 0; below API 16 (JELLY_BEAN) nothing is
    // initialised.
    if (mIsABUseNewFilePlayer) {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          filePlayerNew.initWithFilePath(filepath, loop);
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    } else {
      // Track 0 is the only slot used. A nonzero load status is negated for the listener, so a
      // status of 3 is reported as onAudioError(-3), and the method returns -1.
      int status = audioFileMixer_.loadAudioFile(filepath, 0, loop, mIsABUseSoftDecoder);
      audioFileMixer_.startFileMix(0);
      if (status != 0) {
        if (even_ != null) {
          even_.onAudioError(status * (-1));
        }
        return -1;
      }
    }
    return 0;
  }

  public int initWithFilePath(String filepath, boolean loop, boolean isUseSoftDecode) {
    if (!isSoLoad_) {
      return -1;
    }
    Logger2.info(TAG, "filepath:" + filepath + ",loop:" + loop + ",softDecoder:" + isUseSoftDecode);
    if (mIsABUseNewFilePlayer) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        try {
          filePlayerNew.initWithFilePath(filepath, loop);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    } else {
      // Same flow as the two-argument overload, except that the soft-decoder choice comes from
      // isUseSoftDecode rather than from the feature switch.
      int status = audioFileMixer_.loadAudioFile(filepath, 0, loop, isUseSoftDecode);
      audioFileMixer_.startFileMix(0);
      if (status != 0) {
        if (even_ != null) {
          even_.onAudioError(status * (-1));
        }
        return -1;
      }
    }
    return 0;
  }

  public void start() {
    if (!isSoLoad_) {
      return;
    }
    Logger2.info(TAG, "start");
    if (mIsABUseNewFilePlayer) {
      // The new backend starts only on API 21 (LOLLIPOP) or later, a higher floor than the API 16
      // check in initWithFilePath.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        try {
          filePlayerNew.start();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    } else {
      // Starts the mixer's output; a nonzero status is negated and sent to the listener, as with
      // loading.
      int status = audioFileMixer_.startAudioMix(false);
      if (status != 0) {
        if (even_ != null) {
          even_.onAudioError(status * (-1));
        }
      }
    }
  }

  public void stop() {
    if (!isSoLoad_) {
      return;
    }
    Logger2.info(TAG, "stop");
    if (mIsABUseNewFilePlayer) {
      filePlayerNew.stop();
    } else {
      audioFileMixer_.stopAudioMix();
    }
  }

  public void pause() {
    if (!isSoLoad_) {
      return;
    }
    Logger2.info(TAG, "pause");
    if (mIsABUseNewFilePlayer) {
      filePlayerNew.pause();
    } else {
      audioFileMixer_.pause();
    }
  }

  public void play() {
    if (!isSoLoad_) {
      return;
    }
    Logger2.info(TAG, "play");
    if (mIsABUseNewFilePlayer) {
      filePlayerNew.play();
    } else {
      audioFileMixer_.play();
    }
  }

  public long getDuration() {
    if (!isSoLoad_) {
      return 0;
    }
    if (mIsABUseNewFilePlayer) {
      long duration = filePlayerNew.getDuration();
      Logger2.info(TAG, "duration:" + duration);
      return duration;
    } else {
      // Duration is read for track 0, the slot that initWithFilePath loaded.
      long duration = audioFileMixer_.getDuration(0);
      Logger2.info(TAG, "duration:" + duration);
      return duration;
    }
  }

  public long getCurrentPosition() {
    if (!isSoLoad_) {
      return 0;
    }
    if (mIsABUseNewFilePlayer) {
      return filePlayerNew.getCurrentPosition();
    } else {
      long curPosi = audioFileMixer_.getFilePlayerPosition();
      Logger2.info(TAG, "curPosi:" + curPosi);
      return curPosi;
    }

  }

  public void seekTo(long msec) {
    if (!isSoLoad_) {
      return;
    }
    Logger2.info(TAG, "seek to:" + msec);
    if (mIsABUseNewFilePlayer) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        filePlayerNew.seekTo(msec);
      }
    } else {
      // Seeks track 0, passing the millisecond value through unchanged.
      audioFileMixer_.seekTo(0, msec);
    }

  }

  public boolean setPlayRatio(float ratio) {
    if (!isSoLoad_) {
      return false;
    }
    // A true result means only that the libraries loaded and the call was forwarded.
    Logger2.info(TAG, "ration:" + ratio);
    if (mIsABUseNewFilePlayer) {
      filePlayerNew.setPlayRatio(ratio);
    } else {
      audioFileMixer_.setPlayRatio(0, ratio);
    }
    return true;
  }

  public void setVolume(float volume) {
    if (!isSoLoad_) {
      return;
    }
    if (mIsABUseNewFilePlayer) {
      filePlayerNew.setVolume(volume);
    } else {
      audioFileMixer_.setVolume(0, volume);
    }
  }

  /**
   * Callbacks from AudioMultiFilesPlayer are translated to listener events; a mix error becomes
   * AUDIO_PLAYER_RUNNING_ERROR (-6).
   */
  @Override
  public void onAudioMixFinished() {
    if (even_ != null) {
      even_.onAudioFinished();
    }
  }

  @Override
  public void onAudioMixError() {
    if (even_ != null) {
      even_.onAudioError(AEAudioFilePlayerStatus.AUDIO_PLAYER_RUNNING_ERROR);
    }
  }

  @Override
  public void onAudioMixStart() {
    if (even_ != null) {
      even_.onAudioStart();
    }
  }

  /**
   * Callbacks from AEAudioFilePlayerNew are passed through to the listener unchanged.
   */
  @Override
  public void onAudioStart() {
    if (even_ != null) {
      even_.onAudioStart();
    }
  }

  @Override
  public void onAudioFinished() {
    if (even_ != null) {
      even_.onAudioFinished();
    }
  }

  @Override
  public void onAudioError(int errorCode) {
    if (even_ != null) {
      even_.onAudioError(errorCode);
    }
  }

  /**
   * Error code sent on a mix error; it has the same value as AUDIO_PLAYER_RUNNING_ERROR in
   * AEAudioFilePlayerNew.
   */
  public static class AEAudioFilePlayerStatus {

    static final int AUDIO_PLAYER_RUNNING_ERROR = -6;
  }
}
