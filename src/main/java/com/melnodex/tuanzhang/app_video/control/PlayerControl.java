/*
 * Declares the playback operations a bound view can call: start, pause, seek, mute, and duration,
 * position and buffer readings.
 */
package com.melnodex.tuanzhang.app_video.control;

/**
 * 播放器操作入口
 */
public interface PlayerControl {
    void start();
    void showControls();
    int getDuration();
    int getCurrentPosition();
    int getBufferPercentage();
    boolean isMuted();
    void setMuted(boolean isMuted);
    void seekTo(int position);
    void pausePlayback(boolean keepPaused);
}
