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
     * 缩放回调
     * @param zoom 比例
     */
    void onZoom(int zoom);
}
