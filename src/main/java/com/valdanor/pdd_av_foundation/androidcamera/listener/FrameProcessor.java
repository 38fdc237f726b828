/*
 * Processes an effect frame, told whether it was skipped.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;

/**
 * 视频帧处理接口
 */
public interface FrameProcessor {
    int process(EffectFrame frame, boolean skipped);
}
