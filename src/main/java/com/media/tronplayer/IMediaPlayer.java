package com.media.tronplayer;

import android.view.Surface;

import com.media.tronplayer.misc.IMediaDataSource;
import com.media.tronplayer.misc.TronTrackInfo;

import java.io.IOException;

/**
 * The calls a player core answers.
 */
public interface IMediaPlayer {
    void setSurface(Surface surface);

    void setDataSource(String source) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    void setDataSource(IMediaDataSource mediaDataSource) throws IllegalArgumentException, SecurityException, IllegalStateException;

    void setBusinessInfo(String businessId, String subBusinessId);

    String getDataSource();

    int prepareAsync() throws IllegalStateException;

    void prepare() throws IOException, IllegalStateException;

    int start() throws IllegalStateException;

    int stop() throws IllegalStateException;

    boolean isCorePaused() throws IllegalStateException;

    int pause() throws IllegalStateException;

    TronTrackInfo[] getTrackInfo();

    int getVideoWidth();

    int getVideoHeight();

    int getVideoSarNum();

    int getVideoSarDen();

    int release();

    void reset();

    void setLooping(boolean looping);

    boolean isLooping();

    void setVolume(float leftVolume, float rightVolume);

    int seekTo(long msec) throws IllegalStateException;

    boolean isPlaying();

    long getCurrentPosition(boolean isPrecise);

    long getDuration();
}
