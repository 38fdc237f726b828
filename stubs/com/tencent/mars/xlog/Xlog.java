package com.tencent.mars.xlog;

/*
 * Stand-in for mars-xlog's Xlog (not served by Maven Central). The real Xlog is a native log
 * appender; here the appender is PLog's own file writer in Java, so the native library is never
 * loaded and the loader set here is only kept.
 */
public class Xlog {
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_FATAL = 5;
    public static final int LEVEL_NONE = 6;

    public interface LoadSoInterface {
        void loadSo(String libName);
    }

    static LoadSoInterface loadSoInterface;

    public static void setLoadSoInterface(LoadSoInterface loader) {
        loadSoInterface = loader;
    }
}
