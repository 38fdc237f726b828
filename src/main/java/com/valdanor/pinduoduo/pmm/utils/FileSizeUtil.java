/*
 * Sums the byte length of a file or, recursively, of everything under a directory, and returns 0
 * for a path that does not exist.
 */
package com.valdanor.pinduoduo.pmm.utils;

import java.io.File;

public class FileSizeUtil {

    /**
     * 递归获取文件夹下文件夹下的所有文件，如果输入文件，返回文件大小
     *
     * @return 文件大小
     */
    public static long getFileSize(File file) {
        //判断文件是否存在
        if (!file.exists()) {
            return 0L;
        }
        return computeSize(file);
    }

    /**
     * 递归计算文件的大小
     */
    private static long computeSize(File file) {
        // For a directory, its own length() is added on top of its children's totals.
        long size = file.length();
        if (file.isFile()) {
            return size;
        }
        File[] fileList = file.listFiles();
        // listFiles returns null when the listing fails, and then only the directory's own length
        // is counted.
        if (fileList != null) {
            for (File childFile : fileList) {
                size += computeSize(childFile);
            }
        }
        return size;
    }
}
