package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * Heartbeat intervals of one link type, in seconds.
 */
public class StHeartbeatConfig {
    public int foregroundInterval;
    public int backgroundInterval;

    public StHeartbeatConfig(int foregroundInterval, int backgroundInterval) {
        this.foregroundInterval = foregroundInterval;
        this.backgroundInterval = backgroundInterval;
    }

    @Override
    public String toString() {
        return "StHeartbeatConfig{fg=" + foregroundInterval + ", bg=" + backgroundInterval + '}';
    }
}
