/*
 * Receives a PlayerControl and the video view, then is told of fullscreen, show and hide changes
 * and release.
 */
package com.melnodex.tuanzhang.app_video.control;

import android.view.View;

public interface PlayerViewCallback {

    void bindControl(PlayerControl playerControl);
    void attachView(View videoView);
    void setFullScreen(boolean isFullscreen);
    void onShow();
    void onHide();

    /**
     * 释放资源
     */
    void release();

}
