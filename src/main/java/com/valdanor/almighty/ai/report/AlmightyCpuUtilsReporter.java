/*
 * Sends two kinds of events to the host reporter under the same metric id and tells them apart by
 * EventId: 1 for the CPU fp16 check and the session proxy type for session coverage. Both return
 * without reporting when no host is set.
 */
package com.valdanor.almighty.ai.report;

import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.logger.Logger2;

import java.util.HashMap;
import java.util.Map;

public class AlmightyCpuUtilsReporter {
    public static void reportCpuFp16Support(boolean cpuIsSupportFp16) {
        AlmightyHost host = Almighty.getAlmighty();
        if (host == null) {
            return;
        }

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("EventId", 1);
        dataMap.put("CpuIsSupportFp16", cpuIsSupportFp16);
        host.getReporter().reportKV(10974, dataMap);
    }

    public static void reportSessionCoverage(int sessionProxyType, boolean hasPnn) {
        AlmightyHost host = Almighty.getAlmighty();
        if (host == null) {
            return;
        }

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("EventId", sessionProxyType);
        dataMap.put("HasPnn", hasPnn);
        // Background records whether AI is enabled at the moment of the report.
        dataMap.put("Background", Almighty.isAiEnabled());
        host.getReporter().reportKV(10974, dataMap);

        Logger2.info("Almighty.AlmightyCpuUtilsReporter", "reportPnnAiSessionCoverage, " + dataMap);
    }
}
