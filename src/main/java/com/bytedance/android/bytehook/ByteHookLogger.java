package com.bytedance.android.bytehook;

/**
 * Receives each log message as plain text; the implementation decides where it goes.
 */
public interface ByteHookLogger {

    /**
     * 日志回调
     *
     * @param msg 日志文本
     */
    void log(String msg);
}
