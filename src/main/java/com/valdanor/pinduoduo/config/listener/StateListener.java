package com.valdanor.pinduoduo.config.listener;

/**
 * Told when a watched state turns on or off.
 */
public interface StateListener {
    void onStateChanged(boolean state);
}
