package com.valdanor.pinduoduo.apm.common.utils;

import java.io.File;

/**
 * File helpers shared by the apm code.
 */
public final class FileUtils2 {
    private FileUtils2() {
    }

    /**
     * Deletes a file, or a directory with everything under it. True when nothing is left.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
