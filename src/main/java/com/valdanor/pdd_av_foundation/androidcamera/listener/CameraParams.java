package com.valdanor.pdd_av_foundation.androidcamera.listener;

import java.util.Map;

/**
 * 相机状态接口
 */
public interface CameraParams {
    /**
     * 是否启用
     *
     * @return 是或否
     */
    boolean isEnabled();

    /**
     * 是否活动
     *
     * @return 是或否
     */
    boolean isActive();

    /**
     * 获取宽度
     *
     * @return 宽
     */
    int getWidth();

    /**
     * 获取高度
     *
     * @return 高
     */
    int getHeight();

    /**
     * 获取缩放比例
     *
     * @return 缩放比例
     */
    float getScale();

    /**
     * 获取执行时间戳
     *
     * @return 时间戳
     */
    long getTimestamp();

    /**
     * 获取模型
     *
     * @return 模型
     */
    String getMode();

    /**
     * 获取浮点数参数表
     *
     * @return 浮点数参数表
     */
    Map<String, Float> getFloatParams();

    /**
     * 获取字符串参数表
     *
     * @return 字符串参数表
     */
    Map<String, String> getStringParams();
}
