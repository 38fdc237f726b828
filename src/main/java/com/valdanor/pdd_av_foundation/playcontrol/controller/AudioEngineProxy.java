package com.valdanor.pdd_av_foundation.playcontrol.controller;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.Locale;

/**
 * Plays a bit stream that is a plain audio file outside the video core, through the system
 * player: prepare, start when ready, pause, resume, seek, stop. Errors and the start go to the
 * controller's callbacks.
 */
public class AudioEngineProxy {
    private static final String TAG = "AudioEngineProxy";
    private static final String[] AUDIO_SUFFIXES = {".mp3", ".aac", ".m4a", ".wav", ".ogg", ".flac"};

    private MediaPlayer player;
    private AudioEngineCallback.ErrorCallback errorListener;
    private AudioEngineCallback.StartCallback startListener;
    private boolean prepared;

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

    /** Returns 0 when preparing started, -1 when the file could not be opened. */
    public int prepare(String url, boolean loop) {
        release();
        player = new MediaPlayer();
        player.setLooping(loop);
        player.setOnPreparedListener(mp -> {
            prepared = true;
            mp.start();
            if (startListener != null) {
                startListener.onStart();
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (errorListener != null) {
                errorListener.onError(what);
            }
            return true;
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
            return 0;
        } catch (Exception e) {
            PlayerLogger.e(TAG, "", "prepare failed: " + e.getMessage());
            release();
            return -1;
        }
    }

    public void resume() {
        if (player != null && prepared && !player.isPlaying()) {
            player.start();
        }
    }

    public void pause() {
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
    }

    public void seek(long ms) {
        if (player != null && prepared) {
            player.seekTo((int) ms);
        }
    }

    public void stop() {
        release();
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public long getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0L;
    }

    public long getDuration() {
        return player != null && prepared ? player.getDuration() : 0L;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }
}
