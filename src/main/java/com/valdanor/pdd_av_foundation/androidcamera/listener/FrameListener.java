/*
 * Callback that receives each frame produced by a reader.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameBase;

/**
 * 视频帧处理监听接口
 */
public interface FrameListener {
    void onFrame(FrameBase frame);
}
