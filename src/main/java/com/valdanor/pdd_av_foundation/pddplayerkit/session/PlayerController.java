package com.valdanor.pdd_av_foundation.pddplayerkit.session;

import android.os.Bundle;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.misc.IMediaDataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.player.PlayerState;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;

import java.util.List;

/**
 * Control surface over one TronMediaPlayer; getId returns that player object itself, not a numeric
 * id.
 */
public interface PlayerController {

  TronMediaPlayer getId();

  String getUrl();

  PlayerInfo getInfo();

  PlayerState.VideoState getState();

  boolean isPrepared();

  boolean isPlaying();

  long getCurrentPosition();

  long getDuration();

  int getVideoWidth();

  /**
   * Returns a PlayerReporter, so a caller can still report on the player after detaching it.
   */
  com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter detach();

  void onAttached();

  /**
   * Declared to throw any Exception, so callers must handle a failed data source setup.
   */
  void setDataSource(PlayParams params) throws Exception;

  void prepare();

  void start();

  void seekTo(int msec);

  void setOptionFlag(String name, boolean isVideo, boolean value);

  void setOption(PlayerOption option);

  void setPlayerOptions(List<PlayerOption> playerOptions, PlayerOption globalOption);

  void setVolume(float leftVolume, float rightVolume);

  com.valdanor.pdd_av_fundation.pddplayer.property.PlayerProperties getTrack(int type);

  com.valdanor.pdd_av_fundation.pddplayer.property.PlayerProperties getTrackAt(int track);

  boolean isReleased();

  void reset();

  void release();

  void postTask(Runnable runnable);

  void removeTask(Runnable runnable);

  void sendMessage(int what, int arg1, int arg2, Bundle obj, byte[] array);

  void setVideoSize(int width, int height);


  /**
   * Plain public fields with no checks; whatever the caller fills in reaches setDataSource
   * unchanged.
   */
  class PlayParams {
    public String url;

    public int sourceType;

    public int sourceFlag;

    public IMediaDataSource mediaDataSource;

    public String[] headerNames;

    public String[] headerValues;

  }
}
