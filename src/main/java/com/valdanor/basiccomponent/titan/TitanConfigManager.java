package com.valdanor.basiccomponent.titan;

/**
 * Settings of Titan: bodies above the IPC buffer threshold (bytes) cross processes through shared
 * memory instead of the binder, whose transactions stay well under their 1 MB limit.
 */
public class TitanConfigManager {
    private static final long IPC_BUFFER_THRESHOLD = 512 * 1024L;

    public static long getIPCBufferThresholdValue() {
        return IPC_BUFFER_THRESHOLD;
    }
}
