package com.valdanor.pinduoduo.basekit.util;

import android.content.Context;

import com.valdanor.pinduoduo.appcontext.AppContext;

import java.io.File;

/**
 * Clears the app's cache folders.
 */
public final class CacheUtils {
    private CacheUtils() {
    }

    /** Deletes everything under the internal and external cache folders; the folders stay. */
    public static void clearCache() {
        Context context = AppContext.getApplication();
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }
}
