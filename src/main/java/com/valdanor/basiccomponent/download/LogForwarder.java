/*
 * Routes the downloader's IrisLog output into Logger2 by implementing IrisLog's log delegate,
 * which DownloadManager installs in its constructor; each IrisLog method calls one Logger2 method
 * with the same tag and message.
 */
package com.valdanor.basiccomponent.download;

import com.valdanor.logger.Logger2;

import downloader.core.IrisLog;

public class LogForwarder implements IrisLog.LogDelegate {
    @Override
    public void logError(String tag, String message, Exception e) {
        Logger2.warn(tag, message, e);
    }

    @Override
    public void logInfo(String tag, String message) {
        Logger2.warn(tag, message);
    }

    @Override
    public void logDebug(String tag, String message) {
        Logger2.debug(tag, message);
    }

    @Override
    public void logWarn(String tag, String message) {
        Logger2.info(tag, message);
    }
}
