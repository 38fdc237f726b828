/*
 * Sends report payloads over HTTP through QuickCall and chooses, for each request, the host and
 * scheme to use. report sorts a base URL into a numeric request type, wraps it in a ReportRequest
 * and hands it to sendRequest, which resolves the URL, attaches the body and enqueues the call.
 * Failures go to retryRequest, which resends after a delay until the retry limit, and to
 * checkOriginHostBan, which counts downgrade codes from the origin host and bans that host for a
 * while. The ban flag, the downgrade counter and the config object are instance state that every
 * request shares through the single instance, and each request's outcome is passed to
 * CmtReporter.cmtSendCallback.
 */
package com.valdanor.pinduoduo.pmm.request;

import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.netinfo.NetworkUtils;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.executor.TaskRunnable;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.net.exception.ExceptionUtils;
import com.valdanor.pinduoduo.pmm.PMMReport;
import com.valdanor.pinduoduo.report.ReportManager;
import com.valdanor.pinduoduo.report.cmt.CmtReporter;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ReportRequestManager {
    private static final String TAG = "AppReport.ReportRequestManager";

    private static final String PMM_REQUEST_CONFIG = "pmm.request_config";
    /**
     * Fallback JSON used when the config center has no value for the key; the getters below repeat
     * these numbers as their defaults for when config is null.
     */
    private static final String PMM_REQUEST_CONFIG_DEFAULT_VALUE =
            "{\n" +
            "    \"origin_host\": \"report-origin.example\",\n" +
            "    \"report_scheme\": \"https\",\n" +
            "    \"pmm_backup_host\": \"report-backup.example\",\n" +
            "    \"cmt_backup_host\": \"report-backup.example\",\n" +
            "    \"retry_count\": 2,\n" +
            "    \"retry_interval\": 5,\n" +
            "    \"host_ban_threshold\": 5,\n" +
            "    \"host_recover_interval\": 300,\n" +
            "    \"downgrade_code_list\": [\n" +
            "        502,\n" +
            "        503,\n" +
            "        504\n" +
            "    ],\n" +
            "    \"ignore_code_list\": []\n" +
            "}";
    /**
     * Cap on how many calls trackQuickCall holds at once; further calls are logged and not held.
     */
    private static final int QUICK_CALLS_LIMIT = 50;

    /**
     * Set once originHostDowngradeCount reaches the ban threshold; while true, resolveUrl sends
     * slash-prefixed paths of types 1 and 3 to a backup host. Cleared by recoverOriginHost.
     */
    private boolean originHostBanned = false;
    /**
     * Counts responses from the origin host whose code is in the downgrade list; reset to 0 by
     * recoverOriginHost, either after a success on the origin host or by the delayed recovery
     * task.
     */
    private int originHostDowngradeCount = 0;

    /**
     * Replaced as a whole by loadConfig at creation and on each change of the config key; every
     * reader checks it for null and falls back to built-in defaults.
     */
    private RequestConfig config;

    /**
     * Holder class: the instance is created on the first getInstance call, relying on the JVM's
     * class-initialization guarantee.
     */
    private static class InstanceHolder {
        static final ReportRequestManager instance = new ReportRequestManager();
    }

    private ReportRequestManager() {
        loadConfig();
        // The listener reloads the whole config whenever the key changes, so later URL resolution
        // picks up new hosts and limits; requests already in flight keep their stored host and
        // retry count.
        ConfigManager.getInstance().registerListener(PMM_REQUEST_CONFIG, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prev, String next) {
                if(TextUtils.equals(key, PMM_REQUEST_CONFIG)) {
                    loadConfig();
                }
            }
        });
    }

    private void loadConfig(){
        String requestConfigStr = ConfigManager.getInstance().getConfiguration(PMM_REQUEST_CONFIG, PMM_REQUEST_CONFIG_DEFAULT_VALUE);
        Logger2.info(TAG, "parseReportRequestConfig, requestConfigStr:" + requestConfigStr);
        config = JsonFormatUtils.fromJson(requestConfigStr, RequestConfig.class);
    }

    public static ReportRequestManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Null data or a null URL ends the request at once with state 0 and code 200 so the caller's
     * task is closed; a null URL also reports error -1.
     */
    public void report(long requestId, String baseUrl, Object data, String dataDesc) {
        if (data == null) {
            Logger2.info(TAG, "data is null, return");
            invokeCmtCallback(requestId, baseUrl, 0, 200L);
            return;
        }
        if (baseUrl == null) {
            reportNullUrl();
            invokeCmtCallback(requestId, "", 0, 200L);
            return;
        }

        // The checks run in this order and the first match wins; a URL matching isApiUrl becomes
        // type 3 even if it also contains "cmt". An unmatched URL reports error -2 and is closed
        // with state 0 and code 200.
        int requestType;
        if (PMMReport.getInstance().isApiUrl(baseUrl)) {
            requestType = 3;
        } else if (ReportManager.getInstance().isZeusUrl(baseUrl)) {
            requestType = 1;
        } else if (baseUrl.startsWith("http") && baseUrl.contains("cmt")) {
            requestType = 0;
        } else if (ReportManager.getInstance().isAcGifUrl(baseUrl)) {
            requestType = 2;
        } else {
            reportInvalidUrl(baseUrl);
            invokeCmtCallback(requestId, baseUrl, 0, 200L);
            return;
        }

        ReportRequest reportRequest = new ReportRequest(requestType, data, requestId, baseUrl, dataDesc);
        sendRequest(reportRequest);
    }

    /**
     * Used for both first sends and retries; retryRequest calls it again with the same
     * ReportRequest, so retryCount, host and responseCode carry over between attempts.
     */
    public void sendRequest(ReportRequest reportRequest) {
        // When isBackgroundAllowed is true, only paths containing "background_allow" go out; any
        // other request is closed with state 1 and code 0 without being sent.
        if(PMMReport.getInstance().isBackgroundAllowed() && !reportRequest.path.contains("background_allow")) {
            failCmtCallback(reportRequest);
            Logger2.info(TAG, "sendRequestFailed when app onBackground, reportRequest:%s", reportRequest);
            return;
        }

        Map<String, String> map = new HashMap<>();
        // For such paths the data description travels in a Map tag under netlog_businessinfo.
        if (reportRequest.path.contains("background_allow") && reportRequest.dataDesc != null) {
            map.put("netlog_businessinfo", reportRequest.dataDesc);
        }

        QuickCall.QuickCallBuilder quickCallBuilder = QuickCall.getBuilder(resolveUrl(reportRequest))
                .setHeraFlag(false)
                .setTag(Map.class, map)
                .setHeraOption("ignoreWrapRisk", "true");

        // A byte array is sent as a gzip-encoded octet-stream, a String as a JSON body; any other
        // data type gets no body set here.
        if (reportRequest.data instanceof byte[]) {
            quickCallBuilder.addHeader("Content-Encoding", "gzip")
                    .setRequestBody(RequestBody.create(MediaType.parse("application/octet-stream"), (byte[]) reportRequest.data));
        } else if (reportRequest.data instanceof String) {
            quickCallBuilder.setJsonBody((String)reportRequest.data);
        }

        // The x-pmm-info header is added only for type 3 requests while the experiment flag is on;
        // buildRequestInfo also stores the string on the request.
        if (AbTestManager.getInstance().isFlowControl("ab_pmm_report_6150", false)) {
            if (reportRequest.requestType == 3) {
                quickCallBuilder.addHeader("x-pmm-info", buildRequestInfo(reportRequest));
            }
        }

        quickCallBuilder.build().enqueue(new QuickCall.QuickCallback<String>() {
            @Override
            public void onResponse(HttpQuickResponse<String> response) {
                // The code is stored before branching so retryRequest and checkOriginHostBan can
                // test it against the ignore and downgrade lists.
                reportRequest.responseCode = response.getCode();
                if (response.isSuccessful()) {
                    Logger2.info(TAG, "AppReport onResponseSuccess, reportRequest:%s", reportRequest.toString());

                    finishCmtCallback(reportRequest);
                    // A success on the origin host clears the downgrade count and lifts any ban at
                    // once, without waiting for the delayed recovery.
                    if (getOriginHost().equals(reportRequest.host)) {
                        recoverOriginHost("originHostSuccess");
                    }
                } else {
                    Logger2.info(TAG, "AppReport onResponseFail, reportRequest:%s", reportRequest.toString());

                    // The retry's URL is resolved only when the delayed send runs, so a ban set by
                    // the following check already applies to it.
                    retryRequest(reportRequest);
                    checkOriginHostBan(reportRequest);
                }

            }

            @Override
            public void onFailure(IOException exception) {
                // Only while the device reports a connection is the failure handled like a bad
                // response: the exception's error code becomes responseCode and the request is
                // retried. Offline, it is closed with state 2 and code 0 and never retried.
                if (NetworkUtils.isConnected(BaseKit.getContext())) {
                    reportRequest.responseCode = ExceptionUtils.getErrorCode(exception);
                    Logger2.info(TAG, "AppReport onFailure, reportRequest:%s, exception:%s", reportRequest.toString(), exception.getMessage());

                    retryRequest(reportRequest);
                    checkOriginHostBan(reportRequest);
                } else {
                    Logger2.info(TAG, "isConnected is false, AppReport onFailure, reportRequest:%s, exception:%s", reportRequest.toString(), exception.getMessage());

                    invokeCmtCallback(reportRequest.requestId, reportRequest.path, 2, 0L);
                }
            }
        });
    }

    /**
     * Builds the URL and records on the request the host it chose, which later decides whether a
     * response counts against the origin host. Type 2 always goes over http to the tracking host,
     * type 0 uses the path as a full URL, and a path without a leading slash only gets the scheme
     * prepended and keeps its query.
     */
    private String resolveUrl(ReportRequest reportRequest) {
        int type = reportRequest.requestType;
        if (type == 2) {
            reportRequest.host = getAcHost();
            return "http://" + getAcHost() + reportRequest.path;
        }

        if (type == 0) {
            return reportRequest.path;
        }
        if (!reportRequest.path.startsWith("/")) return getReportScheme() + "://" + reportRequest.path;

        // With the default limit 2, attempts with retryCount 0 and 1 use the origin host and
        // configured scheme, and the attempt with retryCount 2 uses a backup host over http. The
        // downgrade test reads the host and code stored by the previous attempt.
        String scheme = getReportScheme();
        String host = getOriginHost();
        // Fall back to the backup host over http after too many retries, a downgrade code, a ban or in test mode
        if (reportRequest.retryCount >= getRetryCountLimit() || isOriginHostDowngrade(reportRequest) || originHostBanned || isTestMode()) {
            host = (type == 3) ? getPmmBackupHost() : getCmtBackupHost();
            scheme = "http";
        }
        reportRequest.host = host;

        String path = reportRequest.path;
        if (path.contains("?")) {
            path = path.substring(0, path.indexOf("?"));
        }
        return scheme + "://" + host + path;
    }

    /**
     * A request at the limit, or one whose code is ignored, is closed with state 0 and code 200
     * instead of retried. Otherwise retryCount rises before scheduling so the delayed send sees
     * the new count; the delay is the interval in seconds times 1000, 5000 ms by default.
     */
    private void retryRequest(final ReportRequest reportRequest) {
        int retryCount = reportRequest.retryCount;
        if (retryCount >= getRetryCountLimit()) {
            finishCmtCallback(reportRequest);
            Logger2.info(TAG, "retryCount >= retryCountLimit, sendRequestFinished, reportRequest:%s", reportRequest.toString());
            return;
        }

        if (isIgnoredCode(reportRequest.responseCode)) {
            finishCmtCallback(reportRequest);
            Logger2.info(TAG, "ignoreRetry, reportRequest:%s", reportRequest.toString());
            return;
        }

        reportRequest.retryCount = retryCount + 1;
        ThreadPoolManager.getInstance().scheduleGroupTask(ThreadBiz.BC, "ReportRequestManager#retryReportRequest", new TaskRunnable() {
            @Override public void run() {
                sendRequest(reportRequest);
            }
        }, getRetryInterval() * 1000);
    }

    /**
     * Only downgrade codes from the origin host raise the counter; with defaults, five 502, 503 or
     * 504 responses from it set the ban. The flag test keeps a second recovery task from being
     * scheduled while banned, and that task lifts the ban after the recover interval, 300 s by
     * default.
     */
    private void checkOriginHostBan(ReportRequest reportRequest) {
        if (isOriginHostDowngrade(reportRequest)) originHostDowngradeCount++;

        if (originHostDowngradeCount >= getBanThreshold() && !originHostBanned) {
            originHostBanned = true;
            Logger2.info(TAG, "originHost is banned, originHostDowngradeCount:" + originHostDowngradeCount);

            ThreadPoolManager.getInstance().scheduleGroupTask(ThreadBiz.BC, "ReportRequestManager#recoverOriginHostState", new Runnable() {
                @Override
                public void run() {
                    recoverOriginHost("delayTask");
                }
            }, getRecoverInterval() * 1000);
        }
    }

    /**
     * State 0 with code 200 closes successes as well as exhausted or ignored retries;
     * failCmtCallback passes state 1 with code 0.
     */
    private void finishCmtCallback(ReportRequest reportRequest) {
        invokeCmtCallback(reportRequest.requestId, reportRequest.path, 0, 200L);
    }

    private void failCmtCallback(ReportRequest reportRequest) {
        invokeCmtCallback(reportRequest.requestId, reportRequest.path, 1, 0L);
    }

    /**
     * UnsatisfiedLinkError, thrown when a native method cannot be linked, is caught and the call
     * tried exactly once more; a second failure is only logged, so no error reaches the caller.
     */
    private void invokeCmtCallback(long taskId, String url, int state, long httpCode){
        try {
            CmtReporter.cmtSendCallback(taskId, url, state, httpCode);
        } catch (UnsatisfiedLinkError e) {
            Logger2.error(TAG, "try once more, CmtReporterCmtSendCallback, url:%s, httpCode:%d, e:%s", url, httpCode, e.toString());
            try {
                CmtReporter.cmtSendCallback(taskId, url, state, httpCode);
            } catch (UnsatisfiedLinkError e2) {
                Logger2.error(TAG, "try once more end, CmtReporterCmtSendCallback, url:%s, httpCode:%d, e2:%s", url, httpCode, e2.toString());
            }

        }
    }

    /**
     * Resets the counter on every call but logs only when a ban is actually lifted; opportunity
     * names the trigger in that log line.
     */
    private void recoverOriginHost(String opportunity) {
        originHostDowngradeCount = 0;
        if (originHostBanned) {
            originHostBanned = false;
            Logger2.info(TAG, "recoverOriginHostState, opportunity:" + opportunity);
        }
    }

    /**
     * True only when the stored host is the origin host and the stored code is in the downgrade
     * list, so failures on a backup host never count.
     */
    private boolean isOriginHostDowngrade(ReportRequest reportRequest) {
        return config != null
                && config.downgradeCodeList != null
                && TextUtils.equals(reportRequest.host, getOriginHost())
                && config.downgradeCodeList.contains(reportRequest.responseCode);
    }

    /**
     * With no config or no list, no code is ignored and every failure is retried up to the limit.
     */
    private boolean isIgnoredCode(int code) {
        if (config != null && config.ignoreCodeList != null) {
            return config.ignoreCodeList.contains(code);
        } else {
            return false;
        }
    }

    /**
     * Test mode forces http ahead of any configured scheme; an empty configured scheme falls back
     * to https.
     */
    private String getReportScheme() {
        if (isTestMode()) return "http";

        if (config != null && !TextUtils.isEmpty(config.reportScheme)) {
            return config.reportScheme;
        } else {
            return "https";
        }
    }

    private String getOriginHost() {
        if (config != null && !TextUtils.isEmpty(config.originHost)) {
            return config.originHost;
        } else {
            return "report-origin.example";
        }
    }

    /**
     * Test mode overrides the configured host; this getter and getPmmBackupHost differ only in
     * which config field they read.
     */
    private String getCmtBackupHost() {
        if (isTestMode()) return "report-test.example";
        if (config != null && !TextUtils.isEmpty(config.cmtBackupHost)) {
            return config.cmtBackupHost;
        } else {
            return "report-backup.example";
        }
    }

    private String getPmmBackupHost() {
        if (isTestMode()) return "report-test.example";
        if (config != null && !TextUtils.isEmpty(config.pmmBackupHost)) {
            return config.pmmBackupHost;
        } else {
            return "report-backup.example";
        }
    }

    /**
     * The tracking host ignores config and depends only on test mode.
     */
    private String getAcHost() {
        return isTestMode() ? "track-test.example" : "track.example";
    }

    private boolean isTestMode() {
        return PMMReport.getInstance().isTestMode();
    }

    /**
     * These literal defaults match the default JSON and apply only while config is null.
     */
    private int getRetryCountLimit() {
        return config != null ? config.retryCountLimit : 2;
    }

    private int getRetryInterval() {
        return config != null ? config.retryInterval : 5;
    }

    private int getBanThreshold() {
        return config != null ? config.banThreshold : 5;
    }

    private int getRecoverInterval() {
        return config != null ? config.recoverInterval : 300;
    }

    /**
     * Plain substring match against the origin host and both backup hosts, so a URL holding any of
     * them anywhere, query included, matches; in test mode both backups read as the test host.
     */
    public boolean isReportUrl(String baseUrl) {
        return baseUrl.contains(getOriginHost()) || baseUrl.contains(getPmmBackupHost()) || baseUrl.contains(getCmtBackupHost());
    }

    /**
     * Drops any query, then uses the test host over http in test mode and otherwise the current
     * scheme and origin host; it never switches to a backup host, whatever the ban state.
     */
    public String buildUrl(final String path) {
        String tmp = path;
        if (tmp.contains("?")) {
            tmp = tmp.substring(0, tmp.indexOf("?"));
        }
        if(isTestMode()) return "http://" + "report-test.example" + tmp;

        return getReportScheme() + "://" + getOriginHost() + tmp;
    }

    /**
     * Yields a string such as app=NAME&pid=PID&reqId=42&length=1024; length counts bytes for
     * byte[] data, chars for String data and is 0 otherwise.
     */
    private String buildRequestInfo(ReportRequest reportRequest) {
        String requestInfo = "";
        requestInfo  = appendParam(requestInfo, "app", PMMReport.getInstance().getAppName());
        requestInfo  = appendParam(requestInfo, "pid", PMMReport.getInstance().getPid());
        requestInfo  = appendParam(requestInfo, "reqId", String.valueOf(reportRequest.requestId));

        long length = 0;
        if (reportRequest.data instanceof byte[]) {
            length = ((byte[]) reportRequest.data).length;
        } else if (reportRequest.data instanceof String) {
            length = ((String) reportRequest.data).length();
        }
        reportRequest.requestInfo = appendParam(requestInfo, "length", String.valueOf(length));

        return reportRequest.requestInfo;
    }

    /**
     * The first pair gets no leading ampersand because the accumulated string starts empty.
     */
    private String appendParam(String param, String key, String value) {
        if (TextUtils.isEmpty(param)) return key + "=" + value;

        return param + "&" + key + "=" + value;
    }

    /**
     * Sends gzip bytes to the URL from buildUrl with no retry, host fallback or CMT callback; the
     * outcome is only logged. Null data returns at once, and a call that trackQuickCall holds is
     * not enqueued here.
     */
    public void reportBytes(final String url, byte[] data, final String id) {
        if (data == null) return;

        QuickCall quickCall = QuickCall.getBuilder(buildUrl(url))
                .setHeraFlag(false)
                .setHeader("Content-Encoding", "gzip")
                .setRequestBody(RequestBody.create(MediaType.parse("application/octet-stream"), data))
                .build();
        if (trackQuickCall(quickCall)) return;

        quickCall.enqueue(new QuickCall.QuickCallback<String>() {
            @Override
            public void onResponse(HttpQuickResponse<String> response) {
                Logger2.info(TAG, "onResponse, url:%s, id:%s, responseCode:%s", url, id, response.getCode());
            }

            @Override
            public void onFailure(IOException exception) {
                Logger2.warn(TAG, "onFailure, url:%s, id:%s, e stack:%s", url, id, Log.getStackTraceString(exception));
            }
        });
    }


    /**
     * Calls held while isBackgroundAllowed is true; every access in trackQuickCall is guarded by
     * the class lock.
     */
    private final Set<QuickCall> quickCalls = new HashSet<>();

    /**
     * While isBackgroundAllowed is true the call is held, up to 50, and true tells the caller not
     * to send it. Otherwise discard is called on every held call, the set is emptied, and false
     * lets the caller send the new call.
     */
    public boolean trackQuickCall(QuickCall quickCall) {
        if(PMMReport.getInstance().isBackgroundAllowed()) {
            synchronized (ReportRequestManager.class) {
                if (quickCalls.size() < QUICK_CALLS_LIMIT) quickCalls.add(quickCall);
                else Logger2.warn(TAG, "quickCalls.size() >= " + QUICK_CALLS_LIMIT);
            }

            return true;
        } else {
            synchronized (ReportRequestManager.class) {
                for (QuickCall held : quickCalls) held.discard();
                quickCalls.clear();
            }
            return false;
        }
    }

    /**
     * Error codes -1 for a null URL and -2 for an unclassified one, as report uses them.
     */
    public void reportNullUrl() {
        PMMReport.getInstance().reportError(-1, "url is null");
    }

    public void reportInvalidUrl(String url) {
        PMMReport.getInstance().reportError(-2, "url is " + url);
    }

}
