/*
 * Checks whether an output path lies under the app's internal files or cache directory.
 * `checkFilePath` accepts every path when the context is null or checking is off. Otherwise, a
 * path outside both directories goes to `reportInvalidPath`, which throws or only records the
 * error depending on the perf monitor shell, and `checkFilePath` then returns false. `businessId`
 * appears in the report only if `setBusinessId` ran first.
 */
package com.valdanor.pdd_av_foundation.androidcamera.filecheck;

import android.content.Context;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;
import com.valdanor.pdd_av_foundation.services.TrackerToolShell;

import java.io.File;

public class FilePathMonitor {

    private String businessId;
    private Context context;
    private final boolean enabled;

    public FilePathMonitor(Context c, boolean enable) {
        this.enabled = enable;
        Logger2.error("FilePathMonitor", "enableFilePathMonitor = " + enable);
        this.context = c;
    }

    /**
     * The match is a plain string prefix test against each directory's absolute path. The files
     * directory is tried before the cache directory, and a missing directory is skipped.
     */
    public boolean checkFilePath(String filePath) {
        if (context == null || !enabled) return true;
        File fileDir = context.getFilesDir();
        if (fileDir != null) {
            if (filePath.startsWith(fileDir.getAbsolutePath())) return true;
        }
        File f = context.getCacheDir();
        if (f != null) {
            if (filePath.startsWith(f.getAbsolutePath())) return true;
        }
        reportInvalidPath(new RuntimeException("filePathInvalid businessId:" + businessId));
        return false;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    /**
     * When the perf monitor shell is enabled, the exception propagates out of `checkFilePath`, so
     * its false return is reached only on the tracking branch.
     */
    private void reportInvalidPath(RuntimeException throwable) throws RuntimeException {
        Logger2.error("FilePathMonitor", throwable.getMessage());
        if (PerfMonitorShell.getInstance().isEnabled()) {
            throw throwable;
        } else {
            TrackerToolShell.getInstance().trackThrowable(throwable);
        }
    }
}
