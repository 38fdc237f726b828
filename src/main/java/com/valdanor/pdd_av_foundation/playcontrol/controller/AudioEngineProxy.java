package com.valdanor.pdd_av_foundation.playcontrol.controller;

import android.text.TextUtils;

import com.dratalix.audio.audioenginesdk.fileplayer.AEAudioFilePlayer;
import com.dratalix.audio.audioenginesdk.fileplayer.IAEAudioFilePlayerEven;

import java.util.Locale;

/**
 * Plays a bit stream that is a plain audio file outside the video core, through the audio
 * engine's file player: prepare loads the file and starts it, then pause, resume, seek and stop.
 * The engine's start and error events go to the controller's callbacks. Without the native engine
 * AEAudioFilePlayer refuses the file with -1 and the other calls do nothing.
 */
public class AudioEngineProxy implements IAEAudioFilePlayerEven {
    private static final String[] AUDIO_SUFFIXES = {".mp3", ".aac", ".m4a", ".wav", ".ogg", ".flac"};

    private AEAudioFilePlayer player;
    private AudioEngineCallback.ErrorCallback errorListener;
    private AudioEngineCallback.StartCallback startListener;
    private boolean prepared;
    private boolean playing;

    public static boolean isAudioFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String path = url.toLowerCase(Locale.ROOT);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        for (String suffix : AUDIO_SUFFIXES) {
            if (path.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    public void setErrorListener(AudioEngineCallback.ErrorCallback listener) {
        errorListener = listener;
    }

    public void setStartListener(AudioEngineCallback.StartCallback listener) {
        startListener = listener;
    }

    /** Returns initWithFilePath's result: 0 when the file is loaded and started, -1 otherwise. */
    public int prepare(String url, boolean loop) {
        stop();
        player = new AEAudioFilePlayer(this);
        int result = player.initWithFilePath(url, loop);
        prepared = result == 0;
        if (prepared) {
            player.start();
        }
        return result;
    }

    public void resume() {
        if (prepared && !playing) {
            player.play();
            playing = true;
        }
    }

    public void pause() {
        if (prepared && playing) {
            player.pause();
            playing = false;
        }
    }

    public void seek(long ms) {
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public void stop() {
        if (prepared) {
            player.stop();
        }
        player = null;
        prepared = playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getPosition() {
        return prepared ? player.getCurrentPosition() : 0L;
    }

    public long getDuration() {
        return prepared ? player.getDuration() : 0L;
    }

    @Override
    public void onAudioStart() {
        playing = true;
        if (startListener != null) {
            startListener.onStart();
        }
    }

    @Override
    public void onAudioFinished() {
        playing = false;
    }

    @Override
    public void onAudioError(int errorCode) {
        playing = false;
        if (errorListener != null) {
            errorListener.onError(errorCode);
        }
    }
}
