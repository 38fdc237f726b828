package com.melnodex.tuanzhang.app_video.control;

/**
 * Player state callbacks: VideoPlayerView turns the player's events into these calls, and the
 * video view implements them.
 */
public interface PlayerCallback {
    void onPrepared();
    void onCompletion();
    void onPauseView();
    void onResumeView();
    void resetState();
    void onBufferStart();
    void onBufferEnd();
    void onVideoTap(int pos);
    void onStateIdle();
    void onBufferUpdate(long bufferedSize);
}
