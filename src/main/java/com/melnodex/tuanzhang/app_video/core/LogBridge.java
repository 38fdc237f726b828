/*
 * Routes the SDK's logging calls to Logger2, keeping tag, message and the same level for verbose
 * through error.
 */
package com.melnodex.tuanzhang.app_video.core;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.Logger;

public class LogBridge implements Logger {
    @Override
    public void verbose(String tag, String msg) {
        Logger2.verbose(tag, msg);
    }

    @Override
    public void debug(String tag, String msg) {
        Logger2.debug(tag, msg);
    }

    @Override
    public void info(String tag, String msg) {
        Logger2.info(tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        Logger2.warn(tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        Logger2.error(tag, msg);
    }

    @Override
    public void logWithThrowable(String s, String s1, Throwable ex) {
        // Calls that carry a throwable are written at warn level with the exception attached.
        Logger2.warn(s, s1, ex);
    }

    @Override
    public void logWithArgs(String s, String s1, Object... args) {
        // Calls with extra arguments are written at error level, with the arguments array passed
        // as given.
        Logger2.error(s, s1, args);
    }
}
