package com.valdanor.basiccomponent.titan.aidl;

import com.valdanor.basiccomponent.titan.jni.DataStructure.StHeartbeatConfig;

import java.util.HashMap;

/**
 * Heartbeat intervals (seconds, -1 for the core's default) in the foreground and background, and
 * per link type.
 */
public class HeartBeatConfig {
    public final int foregroundInterval;
    public final int backgroundInterval;
    public final HashMap<Integer, StHeartbeatConfig> intervalMaps;

    public HeartBeatConfig(int foregroundInterval, int backgroundInterval, HashMap<Integer, StHeartbeatConfig> intervalMaps) {
        this.foregroundInterval = foregroundInterval;
        this.backgroundInterval = backgroundInterval;
        this.intervalMaps = intervalMaps;
    }
}
