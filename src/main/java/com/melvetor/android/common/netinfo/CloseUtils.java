package com.melvetor.android.common.netinfo;

import java.io.Closeable;

/**
 * Closes a stream and ignores the failure, for cleanup in finally blocks.
 */
public class CloseUtils {
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // nothing to do when a stream cannot be closed
            }
        }
    }
}
