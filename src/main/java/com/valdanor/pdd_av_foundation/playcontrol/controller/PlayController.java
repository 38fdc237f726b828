package com.valdanor.pdd_av_foundation.playcontrol.controller;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayErrorListener;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayEventListener;
import com.valdanor.pdd_av_fundation.pddplayer.property.PlayerProperties;

/**
 * What an app holds of a player: listeners, the view container, the play info, the playback
 * calls, flags (1 mute), property calls and a frame capture.
 */
public interface PlayController {
    void setEventListener(IPlayEventListener listener);

    void setErrorListener(IPlayErrorListener listener);

    void attachContainer(ViewGroup container);

    void prepare(PlayInfo playModel);

    void start();

    void pause();

    void stop();

    void release();

    void seekTo(long ms);

    void setFlags(int flags);

    void removeFlags(int flags);

    boolean isPlaying();

    long getCurrentPosition();

    long getDuration();

    int invokeParams(int tag, PlayerProperties property);

    Bitmap captureFrame();
}
