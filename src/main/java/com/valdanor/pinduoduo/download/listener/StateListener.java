/*
 * Single-method callback that receives a state change as one boolean.
 */
package com.valdanor.pinduoduo.download.listener;

public interface StateListener {

    /**
     * 通知状态变化
     */
    void onStateChanged(boolean wifiAvaliable);
}
