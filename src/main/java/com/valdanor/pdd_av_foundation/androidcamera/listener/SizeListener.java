package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * 大小变化回调接口
 */
public interface SizeListener {
    /**
     * 尺寸变化回调
     * @param width  宽度
     * @param height 高度
     * @param rotate 旋转角度
     */
    void onSizeChanged(int width, int height, int rotate);

    /**
     * 预览帧率回调
     * @param fps 帧率
     */
    void onPreviewFpsUpdated(int fps);
}
