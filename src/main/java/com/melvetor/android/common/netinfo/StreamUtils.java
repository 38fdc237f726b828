package com.melvetor.android.common.netinfo;

import java.io.Closeable;

/**
 * Stream helpers for the network code.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Closes the stream, ignoring a null one and any failure while closing.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
