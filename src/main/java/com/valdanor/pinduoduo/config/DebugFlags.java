package com.valdanor.pinduoduo.config;

/**
 * Process-wide debug switch: when on, the libraries use their test hosts and debug behaviour.
 */
public final class DebugFlags {
    public static volatile boolean enabled = false;

    private DebugFlags() {
    }
}
