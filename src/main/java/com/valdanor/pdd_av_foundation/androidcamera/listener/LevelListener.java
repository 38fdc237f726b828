package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * 等级事件回调接口
 */
public interface LevelListener {
    /**
     * 等级回调
     * @param index 等级
     */
    void onLevel(int index);
}
