package com.valdanor.pinduoduo.basekit.storage;

import android.os.Environment;
import android.os.StatFs;

/**
 * Sizes of the device's storage areas.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /** Bytes in use on the data partition (its size less what is still free). */
    public static long getDataDirectorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getTotalBytes() - stat.getAvailableBytes();
    }

    /** Bytes still free on the data partition. */
    public static long getAvailableSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }
}
