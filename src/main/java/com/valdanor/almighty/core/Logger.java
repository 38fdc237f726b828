package com.valdanor.almighty.core;

/**
 * 日志接口
 */
public interface Logger {

    /**
     * 打印日志
     *
     * @param message 日志内容
     */
    void log(String message);

}
