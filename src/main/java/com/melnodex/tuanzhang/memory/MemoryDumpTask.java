/*
 * Runnable that writes one memory report for the application context to the log each time it runs,
 * under the tag MemoryDumpTask.
 */
package com.melnodex.tuanzhang.memory;

import com.melvetor.android.common.netinfo.MemoryUtils;
import com.melnodex.tuanzhang.app.PddApp;
import com.valdanor.logger.Logger2;

public class MemoryDumpTask implements Runnable {
    @Override
    public void run() {
        Logger2.info("MemoryDumpTask", MemoryUtils.buildMemoryReport(PddApp.getInstance().getContext()));
    }
}
