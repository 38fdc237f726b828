/*
 * Turns Titan task reports into traffic and timing records for the net-log sink held by
 * TitanNetLogger. Each static method first fetches the sink and returns silently if none is set.
 * It then filters on a status code or a flag and on the report's tag, field and value maps, and
 * passes the extracted numbers to one sink method. The methods share no state.
 * recordTitanInnerInfo consults the skip set from NetLogRecordConfig, and the state-report flag
 * routes each report to at most one of recordTitanInnerInfo and recordTitanApiInfo.
 */
package com.valdanor.basiccomponent.titan.service;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanTaskReportStructure;
import com.valdanor.basiccomponent.titan.util.TitanNetLogger;

import java.util.HashMap;

/**
 * titan netlog 流量记录工具
 */
public class NetLogRecordUtils {

    private static final String TAG = "NetLog.TitanRecordUtil";

    /**
     * Value of the t_hassend field that marks an API report as actually sent.
     */
    private static final String TITANSUCCESS = "1";

    /**
     * 进行titan建联的记录
     */
    static void recordTitanConnect(int status) {
        TitanNetLogger.ITitanNetLog iTitanNetLog = TitanNetLogger.getInstance().getITitanNetLog();
        if (iTitanNetLog == null) {
            return;
        }
        // Only the connecting status counts as a connect attempt; every other status is ignored.
        if (status == Titan.LONGLINK_STATUS_CONNECTING) {
            iTitanNetLog.recordTitanConnect();
            Logger2.debug(TAG, "titan connecting");
        }
    }

    /**
     * 记录titan建联成功时的dns和tcp耗时
     *
     * @param report 建联耗时信息
     */
    static void recordTitanConnectInfo(int status, TitanTaskReportStructure report) {
        TitanNetLogger.ITitanNetLog iTitanNetLog = TitanNetLogger.getInstance().getITitanNetLog();
        // Only reports carrying status 1 are timed here.
        if (iTitanNetLog == null
                || status != 1
                || report == null) {
            return;
        }

        // Defaults to an empty string so the sink never receives a null URL.
        String url = "";
        if (report.fileds != null && report.fileds.get("t_url") != null) {
            url = report.fileds.get("t_url");
        }
        // Only a t_code of "0" is recorded; a missing tag map, a missing code or any other code
        // records nothing.
        if (report.tags != null && report.tags.get("t_code") != null && "0".equals(report.tags.get("t_code"))) {
            Logger2.debug(TAG, "titan connect api: " + url);
            // If the value map is absent both times stay 0, while a map lacking a key yields -1,
            // so the sink sees 0 and -1 for different kinds of absence.
            long reportDnsTime = 0;
            long reportTcpTime = 0;
            if (report.values != null) {
                reportDnsTime = (report.values.get("tv_dns") == null) ? -1 : report.values.get("tv_dns");
                reportTcpTime = (report.values.get("tv_tcp") == null) ? -1 : report.values.get("tv_tcp");
            }
            iTitanNetLog.recordTitanConnectInfo(reportDnsTime, reportTcpTime, url);
        }
    }

    /**
     * 记录titan ping消息的流量
     *
     * @param report titan ping消息
     */
    static void recordTitanPing(int taskStatus, TitanTaskReportStructure report) {
        TitanNetLogger.ITitanNetLog iTitanNetLog = TitanNetLogger.getInstance().getITitanNetLog();
        // A ping needs both task status 6 and a t_cmd tag of "6", checked next.
        if (iTitanNetLog == null
                || taskStatus != 6
                || report == null) {
            return;
        }

        // ping消息的标志是cmd_id为6
        if (report.tags == null
                || !TextUtils.equals(report.tags.get("t_cmd"), "6")) {
            return;
        }

        // Stays 0 when the value map or the tv_size key is absent.
        long flowSize = 0;
        HashMap<String, Long> values = report.values;
        if (values != null && values.containsKey("tv_size")) {
            flowSize = values.get("tv_size");
        }
        Logger2.debug(TAG, "titan ping, traffic:" + flowSize);
        iTitanNetLog.recordTitanPing(flowSize);
    }

    /**
     * 记录titan push消息的流量
     *
     * @param report titan push消息
     */
    static void recordTitanPush(int taskStatus, TitanTaskReportStructure report) {
        TitanNetLogger.ITitanNetLog iTitanNetLog = TitanNetLogger.getInstance().getITitanNetLog();
        // Only statuses 12 and 6 pass; the two are filtered below on different tag keys, t_command
        // and t_cmd.
        if (iTitanNetLog == null
                || report == null
                || (taskStatus != 12 && taskStatus != 6)) {
            return;
        }

        boolean fromPush = true;

        // Example: status 12 with t_command "sync_item" is dropped, and status 6 with t_cmd "6" is
        // dropped too, so pings recorded by recordTitanPing are not also counted as push traffic.
        if (taskStatus == 12) {
            if (report.tags != null) {
                String command = report.tags.get("t_command");
                //不记录 titan sync 消息
                if ("sync".equals(command) || "sync_item".equals(command) || "sync_http".equals(command)) {
                    fromPush = false;
                    Logger2.debug(TAG, "titan push skip, t_command: " + command);
                }
            }
        } else if (taskStatus == 6) {
            if (report.tags != null) {
                String command = report.tags.get("t_cmd");
                //不记录 cmd=2 和 cmd=6(ping) 的消息
                if (TextUtils.equals(command, "2") || TextUtils.equals(command, "6")) {
                    fromPush = false;
                    Logger2.debug(TAG, "titan push skip, t_cmd: " + command);
                }
            }
        }
        if (!fromPush) {
            return;
        }

        // Both maps are required here even though only the field map is read below, so a report
        // without tags is dropped at this point.
        if (report.fileds == null || report.tags == null) {
            return;
        }

        // Push traffic is recorded per ps_scene value; a report with a null or empty scene is
        // skipped.
        String scene = report.fileds.get("ps_scene");
        if (TextUtils.isEmpty(scene)) {
            Logger2.debug(TAG, "titan push skip, scene is empty");
            return;
        }

        long size = 0;
        HashMap<String, Long> values = report.values;
        if (values != null && values.containsKey("tv_size")) {
            size = values.get("tv_size");
        }
        Logger2.debug(TAG, "titan push , scene: " + scene + "traffic:" + size);
        iTitanNetLog.recordTitanPush(scene, size);
    }

    /**
     * 记录titan内部消息的数据发送汇总
     *
     * @param isTitanStateReport 为true时才记录
     * @param report             发送的流量信息和耗时
     */
    static void recordTitanInnerInfo(boolean isTitanStateReport, TitanTaskReportStructure report) {
        TitanNetLogger.ITitanNetLog iTitanNetLog = TitanNetLogger.getInstance().getITitanNetLog();
        // Only state reports pass here; recordTitanApiInfo requires the flag to be false.
        if (iTitanNetLog == null
                || (!isTitanStateReport)
                || report == null
                || report.fileds == null
                || report.values == null) {
            return;
        }

        // A missing t_url becomes an empty string, which is also looked up in the skip set.
        String task = report.fileds.get("t_url") == null ? "" : report.fileds.get("t_url");
        //配置中列出的内部消息不记录
        boolean includedInnerReport = true;
        // Matches the bare t_url before any scene prefix is added; with the default configuration
        // a task named "MSyncAck" is skipped.
        if (NetLogRecordConfig.getInstance().getProcessInnerSet().contains(task)) {
            includedInnerReport = false;
            Logger2.debug(TAG, "titan inner skip: " + task);
        }

        if (includedInnerReport) {
            // Example: scene "chat" and task "Foo" are recorded as "chat/Foo".
            if (report.fileds.get("ps_scene") != null) {
                task = report.fileds.get("ps_scene") + "/" + task;
            }
            // Arguments are sent size, received size and total, each -1 when its key is missing.
            iTitanNetLog.recordTitanInnerInfo(task,
                    (report.values.get("tv_sendsize") == null ? -1L : report.values.get("tv_sendsize")),
                    (report.values.get("tv_recvsize") == null ? -1L : report.values.get("tv_recvsize")),
                    (report.values.get("tv_total") == null ? -1L : report.values.get("tv_total")));
            Logger2.debug(TAG, "titan inner: " + task);
        }
    }

    /**
     * 记录已发送的titan api数据
     *
     * @param isTitanStateReport 为false时才记录
     * @param report             有回titan api内容的report
     */
    static void recordTitanApiInfo(boolean isTitanStateReport, TitanTaskReportStructure report) {
        TitanNetLogger.ITitanNetLog iTitanNetLog = TitanNetLogger.getInstance().getITitanNetLog();
        if (iTitanNetLog == null
                || isTitanStateReport
                || report == null
                || report.fileds == null
                || report.values == null
                || report.tags == null) {
            return;
        }

        // Reports not marked as sent are only logged and not passed to the sink.
        if (TITANSUCCESS.equals(report.fileds.get("t_hassend"))) {
            String task = (report.fileds.get("t_url") == null ? "" : report.fileds.get("t_url"));
            // The report code comes from the tag map and becomes an empty string when it is
            // missing.
            iTitanNetLog.recordTitanApiInfo(task,
                    (report.values.get("tv_sendsize") == null ? -1L : report.values.get("tv_sendsize")),
                    (report.values.get("tv_recvsize") == null ? -1L : report.values.get("tv_recvsize")),
                    (report.values.get("tv_total") == null ? -1L : report.values.get("tv_total")),
                    (report.tags.get("t_report_code") == null ? "" : report.tags.get("t_report_code")));
            Logger2.debug(TAG, "titan api: " + task);
        } else {
            Logger2.debug(TAG, "titan api failed, use short");
        }
    }

}
