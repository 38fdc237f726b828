/*
 * Implements ILogService by passing each call on to a logging component. init sets up the xlog
 * store and then makes PLogLogger the logger class. File lookup goes to XlogManager and upload to
 * XlogUploader, caught exceptions go to the crash reporter, and the level and logcat switches go
 * to PLog's implementation.
 */
package com.valdanor.melnodex.logger;

import android.content.Context;

import com.melnodex.api.ILogService;
import com.tencent.mars.xlog.PLog;
import com.valdanor.logger.Logger2;
import com.valdanor.logger.LoggerBootstrap;
import com.valdanor.melnodex.uploadlog.xlog.XlogUploader;
import com.valdanor.report.crash.CrashReporterFacade;

import java.util.List;

public class LogServiceImpl implements ILogService {

    @Override
    public void init(Context context) {
        XlogManager.getInstance().init(context);
        LoggerBootstrap.setLoggerClass(PLogLogger.class);
    }

    @Override
    public List<String> getLogFilePathList(String date) {
        return XlogManager.getInstance().getLogFilePaths(date);
    }

    @Override
    public void setLogToLogcat(boolean enable) {
        // A failure inside PLog's implementation is logged as a warning rather than thrown to the
        // caller.
        try {
            PLog.getImpl().setLogToLogcat(enable);
        } catch (Exception e) {
            Logger2.warn("LogService", "setLogToLogcat", e);
        }
    }

    @Override
    public void uploadLog(String traceId, String date) {
        XlogUploader.getInstance().uploadLog(traceId, date);
    }

    @Override
    public void reportCatchException(Throwable throwable) {
        CrashReporterFacade.reportException(throwable);
    }

    @Override
    public void setLogToFile(boolean enable) {
        // Passing null clears the printer, so LevelLogger stops receiving messages until file
        // logging is turned on again.
        if (enable)
            com.valdanor.pinduoduo.logging.PrinterManager.setPrinter(LevelLogger.instance);
        else
            com.valdanor.pinduoduo.logging.PrinterManager.setPrinter(null);
    }

    @Override
    public void setLogLevel(int level) {
        PLog.getImpl().setLevel(level);
    }
}
