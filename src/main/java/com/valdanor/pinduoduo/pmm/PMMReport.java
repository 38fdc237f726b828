/*
 * Collects monitoring reports, samples them, encodes each as a protobuf ReportData and either
 * passes it to a native collector or stores it as a batch; it also turns stored buffers back into
 * gzipped ReportArray bodies for upload. report posts work to a background handler. doReport then
 * samples through PMMSamplingManager, runs interceptors, builds tags, extras and numeric fields,
 * adds query parameters to the type's path, and calls sendData. makeReportData is the batching
 * side: it parses stored buffers, wraps them with common tags and a seq and checksum from
 * createReportBuilder, and compresses the result. Host-specific values come from a ReportCallback
 * resolved lazily and cached in the instance.
 */
package com.valdanor.pinduoduo.pmm;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.melvetor.android.common.config.AimiGlobalConfig;
import com.melvetor.android.common.netinfo.NetworkUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.tracker.api.report.ReportSink;
import com.valdanor.tracker.api.report.ReportType;
import com.valdanor.tracker.api.report.params.BaseReportParams;
import com.valdanor.tracker.api.report.params.CustomReportParams;
import com.valdanor.tracker.api.report.params.ErrorReportParams;
import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.pinduoduo.basekit.util.NumberParser;
import com.valdanor.pinduoduo.basekit.util.GzipUtils;
import com.valdanor.pinduoduo.basekit.util.StringUtils;
import com.valdanor.pinduoduo.basekit.util.TimeUtil;
import com.valdanor.pinduoduo.cmt.data.proto.CmtReportProto.FloatList;
import com.valdanor.pinduoduo.cmt.data.proto.CmtReportProto.LongList;
import com.valdanor.pinduoduo.cmt.data.proto.CmtReportProto.ReportArray;
import com.valdanor.pinduoduo.cmt.data.proto.CmtReportProto.ReportData;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.TaskRunnable;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.pmm.config.PddReportConfiguration;
import com.valdanor.pinduoduo.pmm.event.EventInterceptor;
import com.valdanor.pinduoduo.pmm.event.EventType;
import com.valdanor.pinduoduo.pmm.report.PddReportManager;
import com.valdanor.pinduoduo.pmm.report.SoLoader;
import com.valdanor.pinduoduo.pmm.request.ReportRequestManager;
import com.valdanor.pinduoduo.pmm.sampling.PMMSamplingManager;
import com.valdanor.pinduoduo.pmm.utils.ApiReportFilter;
import com.valdanor.pinduoduo.pmm.utils.SystemTagsUtil;
import com.valdanor.pinduoduo.report.cmt.CmtReporter;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton that is also the tracker's ReportSink, so recordCustom, recordError and
 * shouldReport send tracker calls into the same sampling and send path.
 */
public class PMMReport implements ReportSink {
    /**
     * Tags copied into every batch body. ConcurrentHashMap rejects null keys and values, which is
     * why fillCommonTags converts ids with nullToEmpty and catches NullPointerException around
     * fillStaticTags.
     */
    private final Map<String, String> commonTags = new ConcurrentHashMap();
    /**
     * Consulted only for custom and custom-error reports, and only for keys that the configuration
     * whitelists.
     */
    private final Map<EventType, EventInterceptor> interceptors = new ConcurrentHashMap();
    private ReportCallback callback;
    /**
     * Fallback that returns empty strings, false and no tags; sendData compares against it by
     * identity and drops the report when it is the active callback.
     */
    private static final ReportCallback dummyCallback = new ReportCallback() {
        @Override
        public SoLoader getSoLoader() {
            return null;
        }

        @Override
        public void fillStaticTags(Map<String, String> tags) {
        }

        @Override
        public String getApp() {
            return "";
        }

        @Override
        public void fillSceneTags(Map<String, String> tags) {
        }

        @Override
        public String getBizSide() {
            return "";
        }

        @Override
        public void fillCustomTags(Map<String, String> tags) {
        }

        @Override
        public String getPid() {
            return "";
        }

        @Override
        public String getUid() {
            return "";
        }

        @Override
        public String getDid() {
            return "";
        }

        @Override
        public boolean isTestMode() {
            return false;
        }

        @Override
        public boolean isBackgroundAllowed() {
            return false;
        }

        @Override
        public String getRatioKey() {
            return "";
        }

        @Override
        public String getPlatform() {
            return "";
        }

        @Override
        public String getPathPrefix() {
            return "";
        }

    };
    /**
     * Used by getCallback to create a callback when none was set; newInstance needs an accessible
     * no-argument constructor.
     */
    private static Class<? extends ReportCallback> callbackClass;

    /**
     * Resolution order is the explicit callback, then a new callbackClass instance cached into
     * callback, then dummyCallback. If instantiation throws, the error is logged, callback stays
     * null and the next call tries again.
     */
    private ReportCallback getCallback() {
        ReportCallback local = callback;
        if (local == null) {
            try {
                if (callbackClass != null) {
                    local = callback = callbackClass.newInstance();
                }
            } catch (Exception e) {
                Logger2.error("PddReport.PMMReport", "callback throw " + e.getMessage());
            }
        }
        return local == null ? dummyCallback : local;
    }

    private PMMReport() {

    }

    /**
     * Lazy mode。
     */
    private static class InstanceHolder {
        /**
         * Built on first access to InstanceHolder, which class loading runs only once.
         */
        static final PMMReport instance = new PMMReport();
    }

    private static PMMReport instance;

    /**
     * The static field only caches the holder's instance, so every call returns the same object.
     */
    public static PMMReport getInstance() {

        if (instance == null) {
            instance = InstanceHolder.instance;
        }
        return instance;
    }

    /**
     * Overrides callbackClass; passing null makes the next getCallback fall back to callbackClass
     * or the dummy.
     */
    public void setCallback(ReportCallback callback) {
        this.callback = callback;
    }

    @Override
    public void recordCustom(CustomReportParams params) {
        report((BaseReportParams) params);
    }

    @Override
    public void recordError(ErrorReportParams params) {
        report((BaseReportParams) params);
    }

    /**
     * Samples with a fixed timeout argument of 10000 and the raw id as key, unlike doReport, which
     * uses buildReportKey and the params' own timeout.
     */
    public boolean isSampled(ReportType type, String id) {
        final Pair<Boolean, Integer> samplingResult = sample(type.getCode(), id, 10000);
        return samplingResult.first;
    }

    @Override
    public boolean shouldReport(ReportType type, long id) {
        return isSampled(type, String.valueOf(id));
    }

    public void report(BaseReportParams params) {
        report(params, false);
    }

    /**
     * Returns at once; the work runs as a background task named "code#id". Null params or a null
     * type are dropped silently.
     */
    public void report(BaseReportParams params, boolean onBackground) {
        if (params != null && params.getType() != null) {
            final PMMReport self = this;
            HandlerBuilder.createBackgroundWrapper(ThreadBiz.BC).postNamedTask("PMMReport#report", params.getType().getCode() + "#" + params.getId(), (TaskRunnable) () -> {
                self.reportInternal(params, onBackground);
            });
        }
    }

    private void reportInternal(BaseReportParams params, boolean onBackground) {
        doReport(params, onBackground);
    }

    /**
     * Steps run in this order: API URL filter, sampling, interceptors, then build and send. A
     * sampling miss returns before interceptors see the report. Any Throwable is logged and
     * re-reported as error 1001 through the same asynchronous report path.
     */
    private void doReport(BaseReportParams params, boolean onBackground) {
        String id = params.getId();
        ReportType type = params.getType();
        if (type == null) {
            return;
        }
        if (type == ReportType.API_REPORT) {
            if (ApiReportFilter.isApiFiltered(id)) {
                Logger2.info("PddReport.PMMReport", "apiReport but url is filtered, url: " + id);
                return;
            }
        }
        int group = type.getGroup();
        int code = type.getCode();


        try {
            // For API reports the key parses the id as a URL, so a malformed id throws
            // MalformedURLException and ends in the catch below. The pair's second value is the
            // ratio stored on the data.
            final Pair<Boolean, Integer> samplingResult = sample(code, buildReportKey(params), params.getTimeout());
            if (!samplingResult.first) {
                Logger2.verbose("PddReport.PMMReport", "PMMReport sampling miss, idRawValue:%s, restore ratio:%d", id, samplingResult.second);
                return;
            } else {
                Logger2.verbose("PddReport.PMMReport", "PMMReport hit sampling, idRawValue:%s, restore ratio:%d", id, samplingResult.second);
            }
            interceptReport(params);
            ReportData.Builder e = ReportData.newBuilder()
                    .setGroup(group)
                    .setCode(code)
                    .setTimestamp(params.getTimestamp())
                    .setSamplingRatio(samplingResult.second)
                    ;
            // Empty ids are left unset, so the proto field keeps its default.
            if (!TextUtils.isEmpty(id)) {
                e.setId(id) ;
            }
            e.putTags("network", String.valueOf(NetworkUtils.getStatisticsNetType()));
            if (params.getErrorCode() != 0) {
                e.putTags("pageSn", String.valueOf(params.getErrorCode()));
            }
            if (params.getSessionId() != null) {
                e.putTags("pagePath", params.getSessionId());
            }
            // Custom reports get their tag keys prefixed by filterTags. Extras are the callback's
            // extra tags followed by the params extras, so a params extra replaces an extra tag
            // that has the same key.
            e.putAllTags(filterTags(params.getTags(), id, type == ReportType.CUSTOM_REPORT)) ;
            e.putAllExtras(filterTags(getExtraTags(params), id, false)) ;
            e.putAllExtras(filterTags(params.getExtras(), id, false)) ;
            // toLongTagMap always adds biz_svr_timestamp; a caller field with that name replaces
            // it.
            e.putAllLongFields(toLongTagMap(params.getLongFields())) ;
            e.putAllFloatFields(toFloatTagMap(params.getFloatFields(), id)) ;

            String path = params.getPageUrl();
            String pageSn = params.getPageTitle();
            String reportUrl = type.getPath();
            // Both the page URL and the page title must be non-empty; they then become app and
            // biz_side query parameters, which createReportBuilder reads back. For example, path
            // "/a" with url "u" and title "t" gives "/a?app=u&biz_side=t".
            if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(pageSn)) {
                reportUrl = appendParam(reportUrl, "app", path);
                reportUrl = appendParam(reportUrl, "biz_side", pageSn);
            }
            // background_allow is added only when the caller asked for background, the id is
            // whitelisted and the callback allows it; the dummy callback never allows it.
            if (onBackground && PddReportConfiguration.getInstance().isInBackgroundWhiteList(params.getId()) && isBackgroundAllowed()) {
                reportUrl = appendParam(reportUrl, "background_allow", String.valueOf(true));
                Logger2.info("PddReport.PMMReport", "report onBackground, idRawValue:%s, path:%s", id, reportUrl);
            }
            // Realtime API reports and realtime group-3 reports get p=6, which createReportBuilder
            // copies into the body's p tag.
            if (params.isRealtime()) {
                if (type == ReportType.API_REPORT || type.getGroup() == 3) {
                    reportUrl = appendParam(reportUrl, "p", "6");
                }
            }
            // The prefix is added after the parameters, so appendParam's check for '?' saw only
            // the type path and the parameters added before it.
            String urlPrefix = getPathPrefix();
            if (!TextUtils.isEmpty(urlPrefix)) {
                reportUrl = urlPrefix + reportUrl;
            }
            // The third argument is params.isRealtime(). It chooses the rapid native collector in
            // sendData.
            sendData(reportUrl, e.build(), params.isRealtime());

        } catch (Throwable e) {
            Logger2.error("PddReport.PMMReport", "PMMReport throwable:%s, idRawValue:%s", e.toString(), id);
            reportError(1001, e.toString() + ", id:" + id);
        }
    }

    /**
     * Adds '?' before the first parameter and '&' before later ones, and inserts values as given
     * without encoding: "/a" with p=6 gives "/a?p=6", and then k=v gives "/a?p=6&k=v".
     */
    private String appendParam(String source, String key, String value) {
        if (source.contains("?")) {
            source += "&";
        } else {
            source += "?";
        }
        source += key + "=" + value;
        return source;
    }

    private String buildReportKey(BaseReportParams params) throws MalformedURLException {
        ReportType type = params.getType();
        switch (type) {
            case API_ERROR_REPORT:
            case RESOURCE_ERROR_REPORT:
            case FRONT_LOG_REPORT:
                return String.valueOf(type.getCode());
            case API_REPORT:
                return params.getTags().get("method") + ":" + new URL(params.getId()).getPath();
            case CUSTOM_ERROR_REPORT:
                return params.getId() + "#" + params.getTags().get("errorCode");
            default:
                return params.getId();
        }
    }

    /**
     * Reports an internal failure as an error report under module 30093. It goes through
     * recordError, so it is also posted asynchronously and sampled.
     */
    public void reportError(int errorCode, String errMsg) {
        ErrorReportParams params = new ErrorReportParams.ErrorReportParamsBuilder()
                .addModule(30093)
                .addErrorCode(errorCode)
                .addErrorMessage(errMsg)
                .build();
        recordError(params);
    }

    /**
     * Lets whitelisted interceptors see custom reports before encoding. A throw is caught and
     * logged, so the report still continues, but the remaining interceptors are skipped.
     */
    private void interceptReport(BaseReportParams params) {
        try {
            ReportType type = params.getType();
            if ((type == ReportType.CUSTOM_REPORT || type == ReportType.CUSTOM_ERROR_REPORT) && !MapUtils.isNullOrEmpty(interceptors)) {
                for (Map.Entry<EventType, EventInterceptor> entry : interceptors.entrySet()) {
                    if (PddReportConfiguration.getInstance().isInterceptorWhiteList(entry.getKey())) {
                        final EventInterceptor callback = entry.getValue();
                        if (callback != null) {
                            callback.onEvent(params);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            Logger2.error("PddReport.PMMReport", "interceptPMMReport throw:" + th.getMessage());
        }

    }

    /**
     * Pairs whether id is in the sample for this type code with the ratio used to restore counts.
     */
    private Pair<Boolean, Integer> sample(final int code, String id, int timeout) {
        return PMMSamplingManager.getInstance().isInSampling(String.valueOf(code), id, timeout);
    }

    /**
     * Batching entry point. Returns null when there are no buffers, no buffer parses, or any
     * Throwable occurs. Otherwise returns the gzipped ReportArray bytes paired with the set of
     * distinct ids rendered by Set.toString.
     */
    public Pair<Object, String> makeReportData(String url, ByteBuffer[] byteBuffers, int samplingRatio, long requestId, String strategy) {
        if (byteBuffers == null || byteBuffers.length == 0) {
            Logger2.error("PddReport.PMMReport", "makeReportData url:%s, byteBuffers empty", url);
            return null;
        }
        try {
            // Scene URLs hold JSON text in their buffers, so they take the JSON path with no
            // protobuf encoding and no gzip.
            if (url.contains("/api/pmm/scene")) {
                return makeJsonReportData(url, byteBuffers, requestId, strategy);

            }
            ReportArray.Builder arrayBuilder = createReportBuilder(samplingRatio, url) ;
            if (strategy != null) {
                arrayBuilder.putTags("reportStrategy", strategy) ;
            }

            // add data.
            List<String> groupIds = new ArrayList<>();
            Set<String> valueSet = new HashSet<>();
            // Each buffer is read through array(), so the whole backing array is parsed and
            // position and limit are ignored. A buffer that fails to parse is reported as 2001 and
            // skipped, and the rest are still added.
            for (int i = 0, len = byteBuffers.length; i < len; i++) {
                ByteBuffer cur = byteBuffers[i];
                ReportData data = null;
                try {
                    data = ReportData.parseFrom(cur.array());
                    // groupIds is only logged; entries without a logId tag show "empty".
                    groupIds.add(data.getId() + "##" + data.getTagsOrDefault("logId", "empty"));
                    valueSet.add(data.getId());
                    arrayBuilder.addData(data) ;
                } catch (InvalidProtocolBufferException e) {
                    Logger2.error("PddReport.PMMReport", "makeReportData url:%s, e:%s", url, Log.getStackTraceString(e));
                    reportError(2001, e.toString());
                }
            }

            Logger2.info(
                    "PddReport.PMMReport",
                    "makeReportData, url:%s, requestId:%d, reportStrategy:%s, byteBuffers.len:%d, groupIds:%s",
                    url,
                    requestId,
                    strategy,
                    byteBuffers.length,
                    groupIds
            );

            // Every buffer failed to parse, so there is nothing to upload.
            if (arrayBuilder.getDataCount() == 0) {
                Logger2.error("PddReport.PMMReport", "makeReportData url:%s, arrayBuilder.getDataCount() == 0") ;
                return null;
            }

            byte[] retByteBuf = arrayBuilder.build().toByteArray();
            byte[] compressData = GzipUtils.compress(retByteBuf);
            Logger2.verbose("PddReport.PMMReport", "makeReportData url:%s, retByteBuf.len:%d, zip.len:%d", url,
                    retByteBuf == null ? 0 : retByteBuf.length,
                    compressData == null ? 0 : compressData.length);
            return new Pair<>(compressData, valueSet.toString());
        } catch (Throwable throwable) {
            Logger2.error("PddReport.PMMReport", "makeReportData occur Throwable: %s", throwable.toString());
            reportError(2002, throwable.toString());
            return null;
        }
    }

    /**
     * Builds the batch envelope. seq comes from the current time, and the checksum is CRC32 of
     * "timestamp-seq". A sampling ratio of 0 falls back to the callback's ratio key.
     * fillCommonTags runs first, so the body carries current uid, pid and did.
     */
    private ReportArray.Builder createReportBuilder(int samplingRatio, String url) {
        long curTimestamp = System.currentTimeMillis();
        int seq = randomSeq(curTimestamp);
        long checksum = crcHash(curTimestamp, seq);
        fillCommonTags();

        ReportArray.Builder bodyBuilder =
                ReportArray.newBuilder();
        ReportArray.Builder arrayBuilder = bodyBuilder;
        // set seq-id, checksum
        int samplingRatioVal = samplingRatio == 0 ? getSamplingRatio() : samplingRatio;
        String appName = getAppName();
        String bizSide = getBizSide();
        String platform = null;
        // The query overrides the callback values: "/a?app=u&biz_side=t&p=6" sets appName u,
        // bizSide t and platform 6; other keys are ignored.
        if (url.contains("?")) {
            String paramUrl = url.substring(url.indexOf("?") + 1);
            String[] paramArr = paramUrl.split("&");
            for (String kv : paramArr) {
                String[] param = kv.split("=");
                if ("app".equals(param[0])) {
                    appName = param[1];
                } else if ("biz_side".equals(param[0])) {
                    bizSide = param[1];
                } else if ("p".equals(param[0])) {
                    platform = param[1];
                }
            }
        }

        arrayBuilder.setSamplingRatio(samplingRatioVal)
                .setTimestamp(curTimestamp)
                .setSeq(seq)
                .setChecksum(checksum)
                .setApp(appName)
                .setBizSide(bizSide);
        // add common tags.
        arrayBuilder.putAllTags(filterTags(commonTags, url, false));
        // A p taken from the URL replaces the p common tag that came from the callback's platform.
        if (platform != null) {
            arrayBuilder.putTags("p", platform);
        }
        return arrayBuilder;
    }

    /**
     * Parses each backing array as one JSON object using the platform default charset. Buffers
     * that fail to parse are skipped after their stack trace is printed. Returns null when nothing
     * parsed; otherwise returns the array text with no id summary.
     */
    public Pair<Object, String> makeJsonReportData(String url, ByteBuffer[] byteBuffers, long requestId, String strategy) {
        JSONArray array = new JSONArray();
        for (int i = 0, len = byteBuffers.length; i < len; i++) {
            ByteBuffer cur = byteBuffers[i];
            try {
                JSONObject jsonObject = new JSONObject(new String(cur.array()));
                array.put(jsonObject); ;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        Logger2.info(
                "PddReport.PMMReport",
                "makeReportData, url:%s, requestId:%d, reportStrategy:%s, byteBuffers.len:%d, dataList:%s",
                url,
                requestId,
                strategy,
                byteBuffers.length,
                array
        );
        if (array.length() == 0)
            return null;
        return new Pair<>(array.toString(), null);
    }

    /**
     * Used when a batch is built with ratio 0, and for the size-limit and downgrade batches in
     * sendData.
     */
    public int getSamplingRatio() {
        return NumberParser.parseInt(getCallback().getRatioKey());
    }

    public String getAppName() {
        return getCallback().getApp();
    }

    public String getBizSide() {
        return getCallback().getBizSide();
    }

    public boolean isTestMode() {
        return getCallback().isTestMode();
    }

    public String getPid() {
        return getCallback().getPid();
    }

    public String getUid() {
        return getCallback().getUid();
    }

    public String getDid() {
        return getCallback().getDid();
    }

    public String getPathPrefix() {
        return getCallback().getPathPrefix();
    }

    /**
     * Falls back to SoLoader.instance when the callback supplies none, which the dummy never does.
     */
    public SoLoader getSoLoader() {
        SoLoader info = getCallback().getSoLoader();
        if (info == null) {
            info = SoLoader.instance;
        }
        return info;
    }

    /**
     * Drops the report when only the dummy callback is available. If PddReportManager initialises,
     * the data is serialized and either stored (when oversized) or passed to the native collector.
     * Otherwise it is stored as a batch only when the downgrade AB flag is on.
     */
    private void sendData(String url, ReportData data, boolean realtime) {
        if (getCallback() == dummyCallback) {
            Logger2.warn("PddReport.PMMReport", "callback is dummy, return") ;
            return;
        }
        if (PddReportManager.getInstance().init()) {
            byte[] retByteBuf = data.toByteArray();

            if (retByteBuf == null || retByteBuf.length == 0) {
                Logger2.error("PddReport.PMMReport", "pb serialize failed, url:%s, id:%s", url, data.getId());
                return;
            }

            // Serialized data over 32768 bytes skips the collector. It is wrapped alone in a
            // size_limit batch, compressed, stored through saveData and reported as 1002, and
            // debug builds also show a toast on the main handler.
            if (retByteBuf.length > 1024 * 32) {
                ReportArray.Builder arrayBuilder = createReportBuilder(getSamplingRatio(), url);
                arrayBuilder.putTags("reportStrategy", "size_limit");
                arrayBuilder.addData(data);
                byte[] compressData = GzipUtils.compress(arrayBuilder.build().toByteArray());
                saveData(url, compressData, data.getId());
                Logger2.warn("PddReport.PMMReport", "pb serialize is too large, url:%s, id:%s", url, data.getId());
                reportError(1002, "data too large, id:" + data.getId());
                if (AimiGlobalConfig.DEBUG) {
                    ThreadPoolManager.getInstance().getGroupMainHandler(ThreadBiz.BC).postTask("PMMReport#toast", new Runnable() {
                        @Override
                        public void run() {
                            String msg = "PMM data.length > 32KB, id:" + data.getId();
                            Toast.makeText(BaseKit.getContext(), msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            // An UnsatisfiedLinkError gets one retry. A second failure propagates to doReport's
            // catch and becomes error 1001.
            if (realtime) {
                try {
                    CmtReporter.cmtByteDataCollectRapidly(url, retByteBuf);
                } catch (UnsatisfiedLinkError e) {
                    Logger2.error("PddReport.PMMReport", "try once more, cmtByteDataCollectRapidly, e:%s", Log.getStackTraceString(e));
                    CmtReporter.cmtByteDataCollectRapidly(url, retByteBuf);
                }
            } else {
                try {
                    CmtReporter.cmtByteDataCollect(url, retByteBuf);
                } catch (UnsatisfiedLinkError e) {
                    Logger2.error("PddReport.PMMReport", "try once more, cmtByteDataCollect, e:%s", Log.getStackTraceString(e));
                    CmtReporter.cmtByteDataCollect(url, retByteBuf);
                }
            }
        } else {
            Logger2.warn("PddReport.PMMReport", "cmt so load failed, id:%s", data.getId());
            boolean downgrade = AbTestManager.getInstance().isFlowControl("ab_enable_downgrade_so_load_failed_5840", false);
            // When the flag is off, the report is dropped after the warning.
            if (!downgrade) {
                return;
            }
            ReportArray.Builder arrayBuilder = createReportBuilder(getSamplingRatio(), url);
            arrayBuilder.putTags("reportStrategy", "soLoadFailed");
            arrayBuilder.addData(data);
            byte[] compressData = GzipUtils.compress(arrayBuilder.build().toByteArray());
            saveData(url, compressData, data.getId());
        }
    }

    /**
     * Device fields are filled only while the map is empty, so they are computed once unless the
     * map is cleared. uid, pid and did are rewritten on every call, with null turned into "".
     */
    public void fillCommonTags() {
        if (commonTags.isEmpty()) {
            commonTags.put("m", Build.MODEL);
            commonTags.put("d", SystemTagsUtil.getDeviceCode());
            commonTags.put("osV", SystemTagsUtil.getOsVersionCode());
            commonTags.put("p", getCallback().getPlatform());
            commonTags.put("releaseOsVersion", Build.VERSION.RELEASE);
            // fillStaticTags writes straight into the concurrent map; a null value throws, and
            // tags put before the throw stay in the map.
            try {
                getCallback().fillStaticTags(commonTags);
            } catch (NullPointerException e) {
                Logger2.info("PddReport.PMMReport", "do not put null value into commonTags");
            }
        }
        commonTags.put("uid", StringUtils.nullToEmpty(getUid()));
        commonTags.put("pid", StringUtils.nullToEmpty(getPid()));
        commonTags.put("did", StringUtils.nullToEmpty(getDid()));
    }

    /**
     * Converts each list to a LongList and drops entries with a null key or list.
     * biz_svr_timestamp is always present, even for null or empty input.
     */
    private Map<String, LongList> toLongTagMap(Map<String, List<Long>> longTags) {
        Map<String, LongList> result = new HashMap<>();
        result.put("biz_svr_timestamp", LongList.newBuilder().addValues(TimeUtil.currentServerTime()).build());
        if (MapUtils.isNullOrEmpty(longTags)) {
            return result;
        }

        for (Map.Entry<String, List<Long>> entry : longTags.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                Logger2.verbose("PddReport.PMMReport", "removeNullValuePair, (" + entry.getKey() + "," + entry.getValue() + ")");
                continue;
            }

            result.put(entry.getKey(), LongList.newBuilder().addAllValues(entry.getValue()).build());
        }

        return result;
    }

    /**
     * Works like toLongTagMap but adds no timestamp. Each NaN or infinite value is reported as
     * 3002 and still kept in the output.
     */
    private Map<String, FloatList> toFloatTagMap(Map<String, List<Float>> floatTags, String id) {
        Map<String, FloatList> result = new HashMap<>();
        if (MapUtils.isNullOrEmpty(floatTags)) {
            return result;
        }

        for (Map.Entry<String, List<Float>> entry : floatTags.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                Logger2.verbose("PddReport.PMMReport", "removeNullValuePair, (" + entry.getKey() + "," + entry.getValue() + ")");
                continue;
            }

            for (float value : entry.getValue()) {
                if (Float.isNaN(value) || Float.isInfinite(value)) {
                    reportError(3002, "idRawValue:" + id + ", key:" + entry.getKey() + ", value:" + value);
                }
            }
            result.put(entry.getKey(), FloatList.newBuilder().addAllValues(entry.getValue()).build());
        }

        return result;
    }

    /**
     * Returns a new map without null keys or values. Values at or above the configured max length
     * are cut to that length and reported as 3001: with a max of 5, "abcdefg" becomes "abcde", and
     * a value of exactly 5 characters is kept whole but still reported.
     */
    private Map<String, String> filterTags(Map<String, String> tags, String id, boolean isCustom) {
        Map<String, String> result = new HashMap<>();
        if (MapUtils.isNullOrEmpty(tags)) {
            return result;
        }

        for (Map.Entry<String, String> entry : tags.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                Logger2.verbose("PddReport.PMMReport", "removeNullValuePair, (" + entry.getKey() + "," + entry.getValue() + ")");
                continue;
            }

            String value = entry.getValue();
            int maxLength = PddReportConfiguration.getInstance().getMaxValueLength();
            if (value.length() >= maxLength) {
                value = value.substring(0, maxLength);
                String errMsg = "idRawValue:" + id + ", key:" + entry.getKey();
                reportError(3001, errMsg);
                if (AimiGlobalConfig.DEBUG) {
                    ThreadPoolManager.getInstance().getGroupMainHandler(ThreadBiz.BC).postTask("PMMReport#toast", new Runnable() {
                        @Override
                        public void run() {
                            String msg = "PMM value.length illegal, " + errMsg;
                            Toast.makeText(BaseKit.getContext(), msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            String key = entry.getKey();
            // For custom reports, a key other than ab_tag, pageSn and pagePath gets the custom_
            // prefix unless it already has it, so "cost" becomes "custom_cost".
            if (isCustom && !key.startsWith("custom_") && !key.equals("ab_tag") && !key.equals("pageSn") && !key.equals("pagePath")) {
                key = "custom_" + key;
            }


            result.put(key, value);
        }

        return result;
    }

    /**
     * Seeds Random with the low 32 bits of the timestamp, so calls in the same millisecond get the
     * same seq. Results below 1000000000 have 1000000000 added.
     */
    public int randomSeq(long curTimestamp) {
        Random rand = new Random((int) curTimestamp);
        int ret = rand.nextInt() % Integer.MAX_VALUE;
        if (ret < 1000000000) {
            ret = ret + 1000000000;
        }
        return ret;

    }

    /**
     * Hashes the text form of the pair; for example, timestamp 5 and seq 1000000007 hash the bytes
     * of "5-1000000007".
     */
    private long crcHash(long curTimestamp, int seq) {
        CRC32 crc32 = new CRC32();
        crc32.update((curTimestamp + "-" + seq).getBytes());
        return crc32.getValue();
    }

    public boolean isApiUrl(String url) {
        return !TextUtils.isEmpty(url) && url.contains("/api/pmm");
    }

    /**
     * Only non-realtime reports get extras: custom reports get the callback's custom tags, group 5
     * gets scene tags, and all others get null, which filterTags turns into an empty map.
     */
    public Map<String, String> getExtraTags(BaseReportParams params) {
        if (params.isRealtime()) {
            return null;
        } else if (params.getType() == ReportType.CUSTOM_REPORT) {
            return getCustomTags();
        } else if (params.getType().getGroup() == 5) {
            return getSceneTags();
        } else {
            return null;
        }
    }

    /**
     * Each call creates a new random logId before the callback adds its tags, so the callback can
     * overwrite it.
     */
    public Map<String, String> getSceneTags() {
        Map<String, String> result = new HashMap<>();
        result.put("logId", UUID.randomUUID().toString());
        getCallback().fillSceneTags(result);
        return result;
    }

    /**
     * Same pattern as getSceneTags, but calls the callback's custom-tag filler.
     */
    public Map<String, String> getCustomTags() {
        Map<String, String> result = new HashMap<>();
        result.put("logId", UUID.randomUUID().toString());
        getCallback().fillCustomTags(result);
        return result;
    }

    /**
     * Passes a prepared gzipped body to ReportRequestManager, with the third argument unchanged.
     */
    public void saveData(String url, byte[] reportData, String strategy) {
        ReportRequestManager.getInstance().reportBytes(url, reportData, strategy);
    }

    public boolean isBackgroundAllowed() {
        return getCallback().isBackgroundAllowed();
    }

}
