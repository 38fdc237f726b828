/*
 * On construction it resolves the trace log file and, if one is returned, hands it to
 * SensitiveApiGuard.deleteFile before any other use.
 */
package com.valdanor.almighty.core.trace;

import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.File;

public class TraceWriter {
    private final File traceFile;

    public TraceWriter() {
        traceFile = TraceFiles.getConsoleTraceLogFile();
        setupTraceFile();
    }

    private void setupTraceFile() {
        if (traceFile != null) {
            SensitiveApiGuard.deleteFile(traceFile);
        }
    }

}
