/*
 * Reports one component read when the config-center flow-control check passes, sending an MD5 of
 * the component id, whether the produced file has content, and both file paths to the Vita
 * reporter under a fixed event id.
 */
package com.valdanor.pinduoduo.arch.vita.monitor;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;
import com.valdanor.pinduoduo.vita.patch.c.Md5Util;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据读端的监控工具
 */
public class ReadMonitor {
    private static final String TAG = "Vita.ReadMonitor";

    /**
     * 对于某个组件的读取结果上报
     * @param compId 组件名
     * @param reqPath 请求文件路径
     * @param respPath 生成文件路径
     */
    public static void onReadResult(String compId, String reqPath, String respPath) {
        // When the flow-control check returns false the method returns at once, so nothing is
        // logged or reported.
        if (!VitaContext.getConfigCenter().isFlowControl("ab_vita_report_read_6220", true)) {
            return;
        }
        Logger2.verbose(TAG, "onReadResult, compId: %s, reqPath: %s, respPath: %s", compId, reqPath, respPath);
        Map<String, String> stringInfoMap = new HashMap<>();
        // Only the hashed id goes into the reported map; the raw id appears only in the verbose
        // log above.
        stringInfoMap.put("compId", Md5Util.md5OfString(compId));
        stringInfoMap.put("respFileNonEmpty", String.valueOf(!MapUtils.isFileEmpty(respPath)));

        Map<String, String> filesMap = new HashMap<>();
        filesMap.put("reqPath", reqPath);
        filesMap.put("respPath", respPath);
        VitaContext.getVitaReporter().onReport(91127L, stringInfoMap, filesMap, null, null);
    }
}
