/*
 * Builds the console trace log file inside the data directory StorageDirs returns for the ALMIGHTY
 * scope, using the context from Almighty.getContext.
 */
package com.valdanor.almighty.core.trace;

import android.content.Context;

import com.valdanor.almighty.Almighty;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.storage2.StorageDirs;
import com.valdanor.pinduoduo.storage2.StorageScope;

import java.io.File;

/**
 * 日志文件构造器
 */
public class TraceFiles {

    public static File getConsoleTraceLogFile() {
        Context ctx = Almighty.getContext();

        // Before a context exists this logs and returns null, so callers must check the result.
        if (ctx == null) {
            Logger2.info("Almighty.AlmightyTracerConstants", "getConsoleTraceLogFile: ctx is null!");
            return null;
        }

        File dataDir = StorageDirs.getDataDir(ctx, StorageScope.ALMIGHTY);
        return new File(dataDir, "pdd_almighty_trace.pdd");
    }

}
