package com.valdanor.pinduoduo.arch.foundation.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * Closes a stream that may be null, ignoring a failure to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
