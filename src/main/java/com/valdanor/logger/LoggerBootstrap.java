/*
 * Public entry point for choosing the LoggerProvider class, because Logger2's setter and
 * getInstance are package-private.
 */
package com.valdanor.logger;

import com.valdanor.logger.impl.LoggerProvider;

public class LoggerBootstrap {
    public static void setLoggerClass(Class<? extends LoggerProvider> loggerClass){
        Logger2.getInstance().setLoggerClass(loggerClass);
    }
}
