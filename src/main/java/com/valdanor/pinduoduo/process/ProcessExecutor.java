/*
 * Runs an external command through Runtime.exec after logging the caller. It first passes the
 * command array to ControlMonitor, which reports each element separately.
 */
package com.valdanor.pinduoduo.process;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.process.monitor.ControlMonitor;

import java.io.IOException;

public class ProcessExecutor {
    public static Process exec(String[] cmdArr, String caller) throws IOException {
        Logger2.info("Pdd.PddSOPathLoader", "exec, caller:%s", caller);
        ControlMonitor.report("PddExecutor.exec-3", caller, cmdArr, "");
        return Runtime.getRuntime().exec(cmdArr);
    }
}
