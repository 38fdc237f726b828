package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * 选择场景回调接口
 */
public interface SelectionListener {
    /**
     * 选择某个场景
     *
     * @param model 场景模型
     */
    void onSelected(int model);

    /**
     * 取消选择某个场景
     *
     * @param model 场景模型
     */
    void onDeselected(int model);
}
