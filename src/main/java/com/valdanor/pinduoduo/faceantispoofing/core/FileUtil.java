/*
 * Builds paths under the face-anti-spoofing cache directory given by StorageDirs, and creates or
 * removes files there. Each path helper looks up the base directory again, and the file helpers
 * log failures and return false or null instead of throwing.
 */
package com.valdanor.pinduoduo.faceantispoofing.core;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.pinduoduo.storage2.StorageDirs;
import com.valdanor.pinduoduo.storage2.StorageScope;

import java.io.File;

public class FileUtil {
    private static final String TAG = "FaceAntiSpoofing.FileUtil";

    public static String getBaseDir() {
        return StorageDirs.getCacheDir(BaseKit.getContext(), StorageScope.FACE_ANTI_SPOOFING).toString();
    }

    /**
     * Names a subdirectory after the current millisecond time and ends it with a separator, so two
     * calls in the same millisecond give the same path.
     */
    public static String getTimeDir() {
        return getBaseDir() + File.separator + System.currentTimeMillis() + File.separator;
    }

    public static String getFilePath(String fileName) {
        return getBaseDir() + File.separator + fileName;
    }

    /**
     * tempDir is expected to look like getTimeDir output. The base path, one separator and the
     * trailing character are stripped; for example, base "/c", tempDir "/c/123/" and index 2 give
     * "123_color_2.jpg". Paths shorter than the base give "".
     */
    public static String getColorImagePath(String tempDir, int index) {
        if (tempDir.length() < getBaseDir().length()) {
            return "";
        }
        String parent = tempDir.substring(getBaseDir().length() + 1, tempDir.length() - 1);
        return parent + "_" + "color_" + index + ".jpg";
    }

    /**
     * Gives the same name that getColorImagePath appends after its directory prefix for the same
     * index.
     */
    public static String getColorFileName(int index) {
        return "color_" + index + ".jpg";
    }

    public static boolean makeDirs(String path) {
        if (TextUtils.isEmpty(path)) {
            Logger2.info(TAG, "dirs path is empty");
            return false;
        }

        try {
            File file = new File(path);
            if (!file.exists()) {
                // Returns true when the path already exists; otherwise it returns the result of
                // mkdirs.
                return file.mkdirs();
            }
            return true;
        } catch (Exception e) {
            Logger2.error(TAG, "mk dirs exception");
            return false;
        }
    }

    /**
     * Parent directories are created when missing, and a failed mkdirs is only logged. An existing
     * file is returned unchanged; null comes back for an empty path, no parent, a failed creation
     * or an exception.
     */
    public static File createFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            Logger2.info(TAG, "file path is empty");
            return null;
        }

        try {
            File file = new File(filePath);
            File parentFile = file.getParentFile();
            if (parentFile == null) {
                Logger2.info(TAG, "file parent null");
                return null;
            }
            if (!parentFile.exists()) {
                boolean mkdirs = parentFile.mkdirs();
                Logger2.info(TAG, "mk parent dirs success: " + mkdirs);
            }
            if (!file.exists()) {
                boolean newFile = file.createNewFile();
                Logger2.info(TAG, "create file success: " + newFile);
                return newFile ? file : null;
            } else {
                return file;
            }
        } catch (Exception e) {
            Logger2.info(TAG, "e: " + e.getMessage());
        }
        return null;
    }

    public static boolean removeFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        try {
            File file = new File(filePath);
            if (file.exists()) {
                // Deletion goes through StorageDirs.clear with a tag string; an empty path, a
                // missing file or an exception returns false.
                return StorageDirs.clear(file, "com.valdanor.pinduoduo.faceantispoofing.utils");
            }
        } catch (Exception e) {
            Logger2.error(TAG, "e: " + e.getMessage());
        }
        return false;
    }
}
