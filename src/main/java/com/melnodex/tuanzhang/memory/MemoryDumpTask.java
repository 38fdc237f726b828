package com.melnodex.tuanzhang.memory;

import com.melvetor.android.common.netinfo.MemoryUtils;
import com.melnodex.tuanzhang.app.AppManager;
import com.valdanor.core.logger.Logger;

public class MemoryDumpTask implements Runnable {
    @Override
    public void run() {
        Logger.info("MemoryDumpTask", MemoryUtils.buildMemoryReport(AppManager.getInstance().getContext()));
    }
}
