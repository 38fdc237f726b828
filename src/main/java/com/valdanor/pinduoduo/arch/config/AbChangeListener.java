package com.valdanor.pinduoduo.arch.config;

/**
 * Told when the A/B values, or one registered key among them, have changed.
 */
public interface AbChangeListener {
    void onChange();
}
