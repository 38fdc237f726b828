/*
 * Declares what a session offers over its media player: playback control, data source and option
 * setup, state and property queries, reporting, and posting work to the main or a worker thread.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.session;

import android.os.Bundle;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.misc.IMediaDataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.player.PlayerState;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;

import java.util.List;

/**
 * Control surface over one TronMediaPlayer.
 */
public interface PlayerController {

  TronMediaPlayer getMediaPlayer();

  String getCorePlayerAddr();

  PlayerInfo getInfo();

  PlayerState.VideoState getState();

  boolean isMuted();

  boolean isLooping();

  long getDuration();

  long getBufferPercentage();

  int getCurrentState();

  com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter getReporter();

  void pause();

  /**
   * Takes one PlayParams bundle and may throw any Exception, so callers must handle a failed
   * source setup.
   */
  void setDataSource(PlayParams params) throws Exception;

  void reportPlayEnd();

  void start();

  void setBufferPercentage(int percentage);

  void setPreCreateCodecInfo(String codecInfo, boolean isH265, boolean preCreateCodec);

  void setOption(PlayerOption option);

  void setPlayerOptions(List<PlayerOption> playerOptions, PlayerOption globalOption);

  void setVolume(float leftVolume, float rightVolume);

  com.valdanor.pdd_av_fundation.pddplayer.property.PlayerProperties getProperty(int property);

  com.valdanor.pdd_av_fundation.pddplayer.property.PlayerProperties getStateParams(int key);

  boolean isPlaying();

  void collectPlayerData();

  void startMediaPlayer();

  void runOnWorkThread(Runnable runnable);

  void runOnMainThread(Runnable runnable);

  void sendMessage(int what, int arg1, int arg2, Bundle obj, byte[] array);

  void pushState(int type, int state);


  /**
   * Plain mutable carrier for one data source: a URL or an IMediaDataSource, its source type and
   * flag, and request header names and values kept as two separate arrays.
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
