/*
 * Thin helpers that shape Vita events and hand them to the reporter from VitaContext. Component
 * ids passed to these helpers are hashed with Md5Util before sending. Tag and extra maps are built
 * with Maps, which drops null values. reportManualRequestData does its work in a background pool
 * task, while the others report on the calling thread.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.app.PddActivityThread;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.constants.VitaConstants;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.vita.patch.c.Md5Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Vita 上报工具
 */
public class ReportUtil {
    private static final String TAG = "Vita.ReportUtil";

    /**
     * 上报备份组件解压数据
     * @param tags Tag
     * @param extras Extra
     */
    public static void reportBackupDatas(Map<String, String> tags, Map<String, String> extras) {
        VitaContext.getVitaReporter().onReport("backup_component_decompress", tags, extras, null, null);
    }

    /**
     * 上报白名单降级数据
     * @param tags Tag
     * @param datas Extra
     */
    public static void reportWhiteListDowngradeDatas(Map<String, String> tags, Map<String, String> datas) {
        VitaContext.getVitaReporter().onReport("component_downgrade_white_list", tags, datas, null, null);
    }

    /**
     * 后台更新组件信息
     * @param compIds
     */
    public static void reportBackgroundUpdateComp(Set<String> compIds) {
        // Sends one event per component id rather than one combined event; a null or empty set
        // only logs a warning.
        if (compIds != null && !compIds.isEmpty()) {
            VitaManager.IVitaReporter vitaReporter = VitaContext.getVitaReporter();
            for (String compId : compIds) {
                Map<String, String> map = new HashMap<>();
                map.put("compId", Md5Util.md5OfString(compId));
                vitaReporter.onReport("componentBackgroundUpdate", map, null, null, null);
            }
        } else {
            Logger2.warn(TAG, "reportBackgroundUpdateComp compIds is empty");
        }
    }

    /**
     * 上报新版分包请求真正发起时组件列表
     * @param compIds
     */
    public static void reportManualRequestData(List<String> compIds) {
        // compIds is read only when the task runs, so changes the caller makes before then show up
        // in the report; a null list throws inside the task.
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "ReportUtil#reportManualRequestData", () -> {
            StringBuilder builder = new StringBuilder("");
            if (compIds.size() > 0) {
                for (String s : compIds) {
                    // Each hash is prefixed with a comma and the first comma is cut afterwards:
                    // [a, b] gives ",md5(a),md5(b)" and then "md5(a),md5(b)". An empty list leaves
                    // an empty string.
                    builder.append(",");
                    builder.append(Md5Util.md5OfString(s));
                }
            }
            String c = builder.toString();
            if (c.length() > 0) {
                c = c.substring(1);
            }

            VitaManager.IVitaReporter reporter = VitaContext.getVitaReporter();
            if (reporter != null) {
                // A null process name is sent as an empty string, because Maps.put would otherwise
                // drop the tag.
                String processName = PddActivityThread.currentProcessName();
                reporter.onReport("sub_component_update",
                        Maps.create("eventType", "" + VitaConstants.SubComponentUpdateStatus.REAL_MANUAL_REQUEST.value)
                                .put("processName", processName == null ? "" : processName).map(),
                        Maps.create("comps", c).map(), null, null);
            }
        });
    }

    /**
     * Null-safe entry point: does nothing when no reporter is installed.
     */
    public static void report(String eventName, Map<String, String> tags, Map<String, String> extras, Map<String, Float> floats, Map<String, Long> longs) {
        VitaManager.IVitaReporter reporter = VitaContext.getVitaReporter();
        if (reporter == null) {
            return;
        }
        reporter.onReport(eventName, tags, extras, floats, longs);
    }

    /**
     * 上报 md5Checker 校验信息
     * @param eventType 流程
     * @param result 校验结果
     * @param compId 组件 Id
     */
    public static void reportMd5Checker(String eventType, String compId, boolean result) {
        // A null eventType is dropped by Maps.create, so the event is then sent without that tag.
        report("md5checker", Maps.create("eventType", eventType)
                .put("compId", Md5Util.md5OfString(compId))
                .put("result", Boolean.toString(result)).map(),
                null, null, null);
    }
}
