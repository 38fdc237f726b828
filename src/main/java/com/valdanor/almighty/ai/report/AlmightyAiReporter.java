/*
 * Builds tag, string, long and float maps from detector results, timings, flow steps and download
 * summaries. It passes them to the host's reporter under fixed metric ids and logs each report.
 * Each method returns without reporting when there is no host or the id is empty. Optional values
 * go in only when present, so a null status or message leaves its key out.
 */
package com.valdanor.almighty.ai.report;

import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.ai.context.AlmightyAIModelManager;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.util.FileCheckUtils;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.logger.Logger2;

import java.util.HashMap;
import java.util.Map;

public class AlmightyAiReporter {
    /**
     * Reports a detector result with Event fixed at "0"; with a null status, only the Id, GroupId
     * and Event tags are sent, and the string and long maps stay null.
     */
    public static void reportDetectorResult(String id, AiStatus status) {
        AlmightyHost host = Almighty.getAlmighty();
        if (host == null || FileCheckUtils.isEmpty(id)) {
            return;
        }

        AlmightyReporter reporter = host.getReporter();
        Map<String, String> tagMap = new HashMap<>(6);
        Map<String, String> stringMap = null;
        Map<String, Long> longMap = null;
        tagMap.put("Id", id);
        tagMap.put("GroupId", AlmightyAIModelManager.getSubComponentName(id));
        tagMap.put("Event", String.valueOf(0));

        if (status != null) {
            tagMap.put("ErrorCode", String.valueOf(status.code.getValue()));
            stringMap = new HashMap<>(2);
            if (status.msg != null) {
                stringMap.put("ErrorMsg", status.msg);
            }
            longMap = new HashMap<>(2);
            longMap.put("BizCode", (long) status.bizCode);
        }

        // Detector results are the only reports here sent through reportPMM, and they go with no
        // float map.
        reporter.reportPMM(90506L, tagMap, stringMap, longMap, null);
        Logger2.info("Almighty.AlmightyAiReporter", "reportDetector, tagMap:%s, stringMap:%s, longMap:%s", tagMap, stringMap, longMap);
    }

    /**
     * Uses the same tag layout as reportDetectorResult but takes the event from the caller and
     * goes through reportKV. CostTime is added only for a positive cost, so a cost of 0 or below
     * sends a null float map.
     */
    public static void reportDetectorCost(int event, String id, AiStatus status, float cost) {
        AlmightyHost host = Almighty.getAlmighty();
        if (host == null || FileCheckUtils.isEmpty(id)) {
            return;
        }

        AlmightyReporter reporter = host.getReporter();
        Map<String, String> tagMap = new HashMap<>(6);
        Map<String, String> stringMap = null;
        Map<String, Long> longMap = null;
        Map<String, Float> floatMap = null;
        tagMap.put("Id", id);
        tagMap.put("GroupId", AlmightyAIModelManager.getSubComponentName(id));
        tagMap.put("Event", String.valueOf(event));

        if (status != null) {
            tagMap.put("ErrorCode", String.valueOf(status.code.getValue()));
            stringMap = new HashMap<>(2);
            if (status.msg != null) {
                stringMap.put("ErrorMsg", status.msg);
            }
            longMap = new HashMap<>(2);
            longMap.put("BizCode", (long) status.bizCode);
        }

        if (cost > 0) {
            floatMap = new HashMap<>();
            floatMap.put("CostTime", cost);
        }

        reporter.reportKV(10841, tagMap, stringMap, longMap, floatMap);
        Logger2.info("Almighty.AlmightyAiReporter", "reportDetector, tagMap:%s, stringMap:%s, longMap:%s, floatMap:%s", tagMap, stringMap, longMap, floatMap);
    }

    /**
     * aiStatus must be non-null, since its code and message are read without a check. The string
     * map is always sent and is empty when the message is null.
     */
    public static void reportFlow(String id, String event, AiStatus aiStatus, int downloadError, String componentName, int downloadComponent, double componentCost) {
        if (FileCheckUtils.isEmpty(id)) {
            return;
        }

        AlmightyHost host = Almighty.getAlmighty();
        if (host != null) {
            AlmightyReporter reporter = host.getReporter();

            Map<String, String> tagMap = new HashMap<>(12);
            tagMap.put("Id", id);
            tagMap.put("Event", event);
            int errorCode = aiStatus.code.getValue();
            String errorMsg = aiStatus.msg;
            tagMap.put("ErrorCode", String.valueOf(errorCode));
            tagMap.put("Type", String.valueOf(downloadError));
            tagMap.put("Name", componentName);
            tagMap.put("Download", String.valueOf(downloadComponent));

            Map<String, Float> floatMap = new HashMap<>(2);
            // The double cost is narrowed to float, which drops precision beyond about seven
            // significant digits.
            float value = (float) componentCost;
            floatMap.put("CostTime", value);

            Map<String, String> stringMap = new HashMap<>(2);
            if (errorMsg != null) {
                stringMap.put("ErrorMsg", errorMsg);
            }

            // Flow events go through reportKV with a null long map, so no BizCode is reported
            // here.
            reporter.reportKV(11011, tagMap, stringMap, null, floatMap);

            Logger2.info("Almighty.AlmightyAiReporter", "reportFlow, id:%s, event:%s, errorCode:%d, type:%d, name:%s, download:%d, costTime:%f, errorMsg:%s",
                    id, event, errorCode, downloadError, componentName, downloadComponent, value, errorMsg);
        }
    }

    /**
     * Holds download results that the caller fills in and reportDownload reads once; counters and
     * times default to 0 and the two names default to null.
     */
    public static class DownloadReport {
        public String id;
        public int errorCode = 0;

        public int downloadSo = 0;
        public int downloadPnn = 0;
        public int downloadComponent = 0;

        public String componentName;
        public String soName;

        public float soCostTime = 0;
        public float pnnCostTime = 0;
        public float componentCostTime = 0;

        public int type = 0;
        public String errorMsg;
    }

    /**
     * report must be non-null; its id gates the report in the same way the id does in the other
     * methods.
     */
    public static void reportDownload(DownloadReport report) {
        if (FileCheckUtils.isEmpty(report.id)) {
            return;
        }

        AlmightyHost host = Almighty.getAlmighty();
        if (host != null) {
            AlmightyReporter reporter = host.getReporter();
            Map<String, String> tagMap = new HashMap<>(16);
            Map<String, Float> floatMap = null;
            Map<String, String> stringMap = null;
            tagMap.put("Id", report.id);
            tagMap.put("ErrorCode", String.valueOf(report.errorCode));

            tagMap.put("Type", String.valueOf(report.type));

            tagMap.put("DownloadSo", String.valueOf(report.downloadSo));
            tagMap.put("DownloadPnn", String.valueOf(report.downloadPnn));
            tagMap.put("DownloadComponent", String.valueOf(report.downloadComponent));

            // The ComponentName and SoName tags are left out when null, while all three cost times
            // are always sent, even when they are still 0.
            if (report.componentName != null) {
                tagMap.put("ComponentName", report.componentName);
            }

            if (report.soName != null) {
                tagMap.put("SoName", report.soName);
            }

            floatMap = new HashMap<>(6);
            floatMap.put("SoCostTime", report.soCostTime);
            floatMap.put("PnnCostTime", report.pnnCostTime);
            floatMap.put("ComponentCostTime", report.componentCostTime);

            stringMap = new HashMap<>(2);
            if (report.errorMsg != null) {
                stringMap.put("ErrorMsg", report.errorMsg);
            }
            reporter.reportKV(10702, tagMap, stringMap, null, floatMap);
            Logger2.info("Almighty.AlmightyAiReporter",
                    "reportDownload, id:%s, errorCode:%d, downloadSo:%d, downloadPnn:%d, downloadComponent:%d, componentName:%s, soName:%s, soCostTime:%f, pnnCostTime:%f, componentCostTime:%f, type:%d, errorMsg:%s",
                    report.id, report.errorCode, report.downloadSo, report.downloadPnn, report.downloadComponent, report.componentName, report.soName, report.soCostTime, report.pnnCostTime, report.componentCostTime, report.type, report.errorMsg);
        }
    }
}
