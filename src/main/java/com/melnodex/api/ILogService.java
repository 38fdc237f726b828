package com.melnodex.api;

import android.content.Context;

import com.valdanor.router.ModuleService;

import java.util.List;

/**
 * The app's log service ("LogService"): log files, levels and uploads.
 */
public interface ILogService extends ModuleService {
    void init(Context context);

    List<String> getLogFilePathList(String date);

    void setLogToLogcat(boolean enable);

    void setLogToFile(boolean enable);

    void setLogLevel(int level);

    void uploadLog(String traceId, String date);

    void reportCatchException(Throwable throwable);
}
