/*
 * Abstract file checks with one replaceable process-wide instance. getInstance returns null until
 * setInstance runs, and volatile lets every thread see the latest instance.
 */
package com.valdanor.almighty.file;

/**
 * 文件管理基类
 */
public abstract class FileOperations {
    private static volatile FileOperations instance;

    public static void setInstance(FileOperations fileOperations) {
        instance = fileOperations;
    }

    public static FileOperations getInstance() {
        return instance;
    }

    public abstract boolean isValid(String pluginName, String version);

    public abstract String resolvePath(String pluginName, String version);
}
