package com.valdanor.almighty.service.ai.config;

/**
 * How a session runs: REALTIME for camera frames, BACKEND for background work. value is the code
 * handed to native code.
 */
public enum AiMode {
    REALTIME(0),
    BACKEND(1);

    public final int value;

    AiMode(int value) {
        this.value = value;
    }
}
