package com.valdanor.almighty.util;

import android.os.Build;

import java.util.Arrays;

/**
 * What the device's CPU offers the AI runtime.
 */
public class DeviceUtils {
    /**
     * The runtime's libraries are built for 64- and 32-bit ARM.
     */
    public static boolean isSupported() {
        return Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a") || Arrays.asList(Build.SUPPORTED_ABIS).contains("armeabi-v7a");
    }

    /**
     * NEON is part of every arm64 CPU and of the armeabi-v7a builds the runtime ships.
     */
    public static boolean isNeonSupported() {
        return isSupported();
    }

    public static String getSocName() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : Build.HARDWARE;
    }
}
