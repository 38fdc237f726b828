/*
 * Sends two kinds of tracker events for CDN image loads: one custom finished report per load,
 * built from CdnMonitorParams, and error reports for single failed fetches or retries. Both kinds
 * are turned off by a non-positive id read from config when the class loads, and each has its own
 * switch in AbControlManager. The maps are built and sent in tasks posted to the Image thread
 * group, not on the caller's thread. A finished report is marked sent before it is posted, so
 * later calls for the same params do nothing. Failure reports are also dropped for cancelled
 * requests and for codes that StrategyManager.isReportableCode rejects.
 */
package com.valdanor.basiccomponent.cdn.cache;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.cdn.config.CdnConfigHolder;
import com.valdanor.basiccomponent.cdn.manager.AbControlManager;
import com.valdanor.basiccomponent.cdn.manager.StrategyManager;
import com.valdanor.basiccomponent.cdn.util.CdnUrlUtils;
import com.valdanor.basiccomponent.cdn.util.ProcessUtils;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.util.IpUtils;
import com.valdanor.pinduoduo.executor.TaskRunnable;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.CustomReportParams;
import com.valdanor.tracker.api.report.params.ErrorReportParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>上报CDN Report。</p>
 *
 */
public class CdnReporter {

    /**
     * Tag for the log line written when building a failure report throws.
     */
    private static final String TAG = "Cdn.CdnReport";

    /**
     * Read once when the class loads; later config changes are not seen. Zero or less turns
     * finished reports off. The same value is passed to setId.
     */
    private static final long finishedReportGroupId = CdnConfigHolder.getFinishedReportGroupId();
    /**
     * Read once when the class loads, like the group id; zero or less turns failure reports off,
     * and the value is passed to addModule.
     */
    private static final int failedReportModuleId = CdnConfigHolder.getFailedReportModuleId();

    /**
     * When the group id, the monitor switch or a null params stops the report, params stay
     * unmarked, so a later call can still report.
     */
    public static void reportFinished(final boolean cancelled, final CdnMonitorParams params) {
        if (finishedReportGroupId <= 0 || params == null) {
            return;
        }

        if (!AbControlManager.getInstance().isMonitorOpen()) {
            return;
        }

        if (params.isReported()) {
            return;
        }

        // Marked on the caller's thread before posting, so a second call for the same params
        // returns at isReported even before the first task runs.
        params.markReported();

        // The task reads params when it runs, so any change the listener makes to params before
        // then is included.
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Image, "CdnReport#finishedReport", new TaskRunnable() {
            @Override
            public void run() {
                sendFinishedReport(cancelled, params);
            }
        });
    }

    /**
     * Splits data into string tags, long fields and string extras, which go to the builder's
     * setTags, setLongFields and setExtras.
     */
    private static void sendFinishedReport(boolean cancelled, CdnMonitorParams params) {
        Map<String, String> reportTags = new HashMap<>(8);
        reportTags.put("result", params.getFinishedType());
        reportTags.put("fetchType", params.getFinishedFetchType());
        reportTags.put("times", String.valueOf(params.getRequestCounter()));
        reportTags.put("business", params.getBusinessType());
        reportTags.put("finishedDomain", params.getFinishedDomain());
        reportTags.put("originDomain", params.getOriginDomain());
        reportTags.put("process", ProcessUtils.normalize(params.getProcess()));
        Map<String, String> extras = params.getExtras();
        if (extras != null && extras.size() > 0) {
            // Listener extras such as downgradeIp_2 are merged into tags; an extra with the same
            // key as a tag set above replaces that tag.
            reportTags.putAll(extras);
        }

        Map<String, Long> reportFields = new HashMap<>(16);

        reportFields.put("loadId", params.getLoadId());
        reportFields.put("total", params.getTotalCostTime());
        reportFields.put("finishedCode", (long) params.getFinishedCode());

        Map<String, String> reportExtras = new HashMap<>(32);
        reportExtras.put("domains", params.getDomains());
        reportExtras.put("headerHost", params.getHeaderHost());
        reportExtras.put("originUrl", params.getOriginUrl());
        reportExtras.put("firstDomain", params.getFirstDomain());
        reportExtras.put("finishedUrl", params.getFinishedUrl());
        // getAllRetryTypes merges the retry stacks, so the loop below sees the same sorted list.
        reportExtras.put("allRetryTypes", params.getAllRetryTypes());
        String finishedException = params.getFinishedException();
        if (finishedException != null) {
            reportExtras.put("finishedE", finishedException);
        }

        if (params.isClosePreheat()) {
            reportExtras.put("closePreheat", "true");
        }
        if (params.isFreeFlow()) {
            reportExtras.put("freeFlow", "true");
        }

        if (cancelled) {
            reportExtras.put("isCancel", "true");
        }

        reportExtras.put("isEnableParallel", String.valueOf(params.isEnableParallel()));
        reportExtras.put("isReadParallelConfig", String.valueOf(params.isReadParallelConfig()));

        List<RetryEntry> records = params.getRetryRecords();
        // Keys are numbered from 1 in sorted order: two entries give load_1_cost and load_2_cost,
        // with matching code, exception, domain, type and fetch type keys.
        for (int i = 0; i < records.size(); i++) {
            RetryEntry record = records.get(i);
            if (record != null) {
                reportFields.put("load_" + (i + 1) + "_cost", record.getCost());
                reportFields.put("load_" + (i + 1) + "_code", (long) record.getCode());
                reportExtras.put("load_" + (i + 1) + "_e", record.getException());
                reportExtras.put("retry_" + (i + 1) + "_domain", record.getDomain());
                reportExtras.put("retry_" + (i + 1) + "_type", record.getType());
                reportExtras.put("retry_" + (i + 1) + "_fetch_type", record.getFetchType());
            }
        }

        List<NetworkTrace> traces = params.getNetworkTraces();
        if (traces != null && traces.size() > 0) {
            // netLibrary is taken from the first trace only, while the per-trace keys below cover
            // each trace.
            reportTags.put("netLibrary",  params.getNetLibrary());
            // Per-trace keys get a 1-based suffix, such as dns_1 and dns_2 for two traces, but
            // proxy and cacheStatus have no suffix, so the last trace with a value wins.
            for (int i = 0; i < traces.size(); i++) {
                NetworkTrace networkTrace = traces.get(i);
                if (networkTrace.getProtocol() != null) {
                    reportExtras.put("protocol_" + (i + 1),  networkTrace.getProtocol());
                }

                reportFields.put("dns_" + (i + 1), networkTrace.getDnsCost());
                reportFields.put("connect_" + (i + 1), networkTrace.getConnectCost());
                reportFields.put("latency_" + (i + 1), networkTrace.getLatency());
                reportFields.put("receive_" + (i + 1), networkTrace.getReceiveCost());
                reportFields.put("call_" + (i + 1), networkTrace.getCallCost());
                String remoteIp = networkTrace.getRemoteIp();
                if (remoteIp != null) {
                    boolean isIpv4 = IpUtils.isIpv4(remoteIp);
                    reportExtras.put("remoteIp_" + (i + 1), remoteIp);
                    // Any address that IpUtils.isIpv4 rejects is tagged ipv6.
                    reportTags.put("ipType_" + (i + 1), isIpv4 ? "ipv4" : "ipv6");
                    reportExtras.put("isReuseConn_" + (i + 1), "" + networkTrace.isReuseConn());
                }

                String proxy = networkTrace.getProxy();
                if (proxy != null) {
                    reportExtras.put("proxy",  proxy);
                }

                // Cache status is added only when the trace says caching is enabled and the status
                // is non-null.
                if (networkTrace.isCacheEnabled()) {
                    if (networkTrace.getCacheStatus() != null) {
                        reportExtras.put("cacheStatus", networkTrace.getCacheStatus());
                    }
                }
            }
        }

        CustomReportParams reportParams = new CustomReportParams.CustomReportParamsBuilder()
                .setId(finishedReportGroupId)
                .setTags(reportTags)
                .setExtras(reportExtras)
                .setLongFields(reportFields)
                .build();

        TrackerManager.createSink().recordCustom(reportParams);
    }

    /**
     * 忽略的错误码不需要上报
     * 取消的请求不需要上报
     *
     * @param record RetryRecord
     */
    public static void reportRetryFailure(final String businessType, RetryRecord record) {
        // A retry passes its single trace, while reportFetchFailure passes the last trace of the
        // fetch's list.
        sendFetchFailedReport(businessType, record.cancelled, record.fetchType, record.url, record.redirectDomain,
                record.errorCode, record.counter, record.exception, record.networkTrace);
    }

    public static void reportFetchFailure(final String businessType, FetchRecord fetchRecord) {
        sendFetchFailedReport(businessType, fetchRecord.cancelled, fetchRecord.fetchType, fetchRecord.url, fetchRecord.redirectDomain,
                fetchRecord.errorCode, fetchRecord.counter, fetchRecord.exception, getLastTrace(fetchRecord.networkTraces));
    }

    /**
     * Returns null for a null or empty list; the report then uses empty for netLibrary and an
     * empty DNS result.
     */
    private static NetworkTrace getLastTrace(List<NetworkTrace> traces) {
        if (traces != null && traces.size() > 0) {
            return traces.get(traces.size() - 1);
        }

        return null;
    }

    /**
     * @param businessType businessType
     * @param isCancelled 请求是否被取消
     * @param fetchType 请求类型
     * @param url 请求的url
     * @param redirectDomain 重定向的domain
     * @param errorCode 错误码
     * @param requestCounter 请求的次数
     * @param exception 相关异常
     * @param networkTrace 最后一次请求的网络信息
     */
    private static void sendFetchFailedReport(final String businessType, final boolean isCancelled, final String fetchType, final String url, final String redirectDomain, final int errorCode, final int requestCounter, final Exception exception, final NetworkTrace networkTrace) {
        // The cancellation check comes first, so cancelled retries and fetches are never reported,
        // whatever the switches say.
        if (failedReportModuleId <= 0 || isCancelled) {
            return;
        }

        if (!AbControlManager.getInstance().isMarmotOpen()) {
            return;
        }

        // Codes that StrategyManager.isReportableCode rejects are dropped before any task is
        // posted.
        if (!StrategyManager.isReportableCode(errorCode)) {
            return;
        }

        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Image, "CdnReport#fetchFailedReport", new TaskRunnable() {
            @Override
            public void run() {
                // Any exception thrown while building or sending is logged with its stack trace
                // and not rethrown, so it cannot reach the task runner.
                try {
                    String connectionIp = "";
                    String host = CdnUrlUtils.getHost(url);
                    String netLibrary = networkTrace != null ? networkTrace.getNetLibrary() : "empty";
                    // Always starts with the host; host a.com with no trace or an empty DNS result
                    // gives "a.com: ".
                    String dnsResult = host + ": " + (networkTrace != null ? !TextUtils.isEmpty(networkTrace.getDnsResult()) ? networkTrace.getDnsResult() : "" : "");
                    Map<String, String> extra = new HashMap<>(8);
                    extra.put("businessType", businessType);
                    extra.put("netLibrary", netLibrary);
                    extra.put("fetchType", fetchType);
                    extra.put("url", url);
                    extra.put("redirectDomain", redirectDomain);
                    extra.put("dns_result", dnsResult);
                    extra.put("requestCounter", String.valueOf(requestCounter));

                    // 该错误码附带异常堆栈
                    if (errorCode == -100221) {
                        String exceptionStr = Log.getStackTraceString(exception);
                        if (exceptionStr != null) {
                            if (exceptionStr.length() >= 2000) {
                                extra.put("ocspStack", exceptionStr.substring(0, 2000));
                            } else {
                                extra.put("ocspStack", exceptionStr);
                            }
                        } else {
                            extra.put("ocspStack", "empty");
                        }
                    }

                    String connection = ConnectionInfoCache.connectionInfos.get(url);
                    if (!TextUtils.isEmpty(connection)) {
                        extra.put("connection", connection);
                        // The IP is the text between the 12-character "hostAddress=" marker and
                        // "cipherSuite"; if either marker is missing or the order is wrong,
                        // connection_ip is left out and the server IP stays empty.
                        int hostIndex = connection.indexOf("hostAddress=");
                        int cipherIndex = connection.indexOf("cipherSuite");
                        if (hostIndex > -1 && cipherIndex > -1 && hostIndex < cipherIndex) {
                            connectionIp = connection.substring(hostIndex + 12, cipherIndex);
                            if (!TextUtils.isEmpty(connectionIp)) {
                                int index = connectionIp.indexOf("/");
                                if (index != -1) {
                                    connectionIp = connectionIp.substring(index + 1);
                                }
                                // Only one port is removed: ":443" if it is present, otherwise
                                // ":80".
                                if (connectionIp.contains(":443")) {
                                    connectionIp = connectionIp.replace(":443", "");
                                } else {
                                    connectionIp = connectionIp.replace(":80", "");
                                }
                                extra.put("connection_ip", connectionIp);
                            }
                        }
                    }

                    String message = exception != null ? exception.toString() : "null exception";

                    // The url slot gets only the host; the full URL is kept in the extras.
                    ErrorReportParams reportParams = new ErrorReportParams.ErrorReportParamsBuilder()
                            .addModule(failedReportModuleId)
                            .addErrorCode(errorCode)
                            .addErrorMessage(message)
                            .addUrl(host)
                            .addServerIp(connectionIp)
                            .setExtras(extra)
                            .build();

                    TrackerManager.createSink().recordError(reportParams);
                } catch (Exception e) {
                    Logger2.error(TAG, "marmotTrack occur e:%s, stackInfo:%s", e.toString(), Log.getStackTraceString(e));
                }
            }
        });
    }
}
