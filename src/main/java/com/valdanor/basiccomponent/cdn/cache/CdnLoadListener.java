/*
 * Follows one image load from start to finish, writing log lines and collecting monitoring data
 * into a single CdnMonitorParams that CdnReporter later sends. The constructor and
 * onOptimalFetcherUrl seed the identity and origin fields, and onLoadStart records the first
 * domain. Each retry callback goes through reportRetry, which logs, sends a failure report and
 * pushes a RetryEntry. Each terminal callback goes through finishFailure, which logs, updates the
 * final result, sends the finished report and sends a failure report if the code is not 200.
 * updateMonitor is synchronized and decides which result is kept when several records arrive.
 */
package com.valdanor.basiccomponent.cdn.cache;

import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.util.CdnTimeUtil;
import com.valdanor.basiccomponent.cdn.util.CdnUrlUtils;
import com.valdanor.logger.Logger2;

import java.net.HttpURLConnection;

/**
 * <p>一次图片主动请求对应一个CdnLoadListener。</p>
 *
 */
public class CdnLoadListener {

    /**
     * Tag for every Logger2 call in this class.
     */
    private static final String TAG = "Cdn.EventListener";

    /**
     * Compared with FetchRecord.type and the stored finished type in updateMonitor, so an ignore
     * result cannot replace an earlier result of another type.
     */
    private static final String TYPE_IGNORE = "ignore";

    /**
     * recordRetry uses an exact match on this value to choose the sync stack; any other fetchType,
     * including null, goes to the async stack.
     */
    private static final String FETCH_TYPE_SYNC = "sync";

    private final long loadId;

    private final String businessType;

    /**
     * Kept only so the log builders can add a closePreheat part; it stays false, and that part is
     * left out, until onOptimalFetcherUrl sets it.
     */
    private boolean closePreheat = false;

    /**
     * One params object per listener, filled over the whole load and passed to
     * CdnReporter.reportFinished, which marks it reported so a second finish sends nothing more.
     */
    private final CdnMonitorParams params = new CdnMonitorParams();

    public CdnLoadListener(long loadId, String businessType, String process) {
        this.loadId = loadId;
        this.businessType = businessType;
        params.setLoadId(loadId);
        params.setBusinessType(businessType);
        params.setProcess(process);
    }

    public void setParallelFlags(boolean isReadParallelConfig, boolean isEnableParallel) {
        params.setReadParallelConfig(isReadParallelConfig);
        params.setEnableParallel(isEnableParallel);
    }

    /**
     * Stores the origin URL, its host as the origin domain, the header host and the flags; the
     * header host stored here is what onLoadStart logs for an IP downgrade, and it is null if this
     * method has not run yet.
     */
    public void onOptimalFetcherUrl(boolean isClosePreheat, boolean isFreeFlow, long cost, String originUrl, String message, String headerHost) {
        closePreheat = isClosePreheat;
        params.setClosePreheat(isClosePreheat);
        params.setFreeFlow(isFreeFlow);
        params.setOriginUrl(originUrl);
        params.setOriginDomain(CdnUrlUtils.getHost(originUrl));
        params.setHeaderHost(headerHost);
        Logger2.debug(TAG, businessType + " loadId:" + loadId + ", getOptimalFetcherUrl cost:" + CdnTimeUtil.getCost(cost) + " ms, \n" + message);
    }

    /**
     * 开始一次图片请求。
     *
     * @param fetchType   请求类型
     * @param counter     请求的次数
     * @param fetchUrl    请求的url
     * @param firstHost   第一个拿来请求的域名
     * @param downgradeIp 是否为IP降级
     */
    public void onLoadStart(String fetchType, final int counter, final String fetchUrl, String firstHost, boolean downgradeIp) {
        String message = businessType + " load start, loadId:" + loadId + ", fetchType:" + fetchType + ", counter:" + counter;
        // For an IP downgrade the log adds the header host from params as well as the fetch URL.
        if (downgradeIp) {
            message += ", downgradeIp headerHost:" + params.getHeaderHost() + ", fetchUrl:" + fetchUrl;
        } else {
            message += ", fetchUrl:" + fetchUrl;
        }
        Logger2.info(TAG, message);

        // Only the first non-null host is kept: if counter 1 uses host a and counter 2 uses host
        // b, firstDomain stays a, but a null first host lets the next call fill it in.
        if (params.getFirstDomain() == null) {
            params.setFirstDomain(firstHost);
        }

        // One extra per attempt, keyed by counter (counter 2 gives downgradeIp_2); these keys end
        // up as tags in the finished report, and addExtra drops them once params are reported.
        if (downgradeIp) {
            params.addExtra("downgradeIp_" + counter, firstHost);
        }
    }

    /**
     * 超过重试次数后结束
     */
    public void onLimitReached(FetchRecord fetchRecord) {
        finishFailure(fetchRecord, " load failed, end for limit times");
    }

    /**
     * 图片加载忽略的异常
     */
    public void onIgnoredFailure(FetchRecord fetchRecord) {
        // Unlike the other failures, this path never calls reportFinished, so the finished report
        // waits for a later terminal callback on this listener; it still updates the stored
        // result.
        Logger2.error(TAG, businessType + " load failed, end for ignore" + describeFailure(fetchRecord));
        // 403和451仍需上报
        if (fetchRecord.errorCode == 403 || fetchRecord.errorCode == 451) {
            // The failure report is sent only for 403 and 451, and sendFetchFailedReport can still
            // drop it for cancellation, config or the reportable-code filter.
            CdnReporter.reportFetchFailure(businessType, fetchRecord);
        }

        updateMonitor(fetchRecord);
    }

    /**
     * 图片加载异常中属于只尝试一次的异常
     */
    public void onOneTimeFailure(FetchRecord fetchRecord) {
        finishFailure(fetchRecord, " load failed, end for one time");
    }

    /**
     * 图片加载异常中不属于以上异常
     */
    public void onUnknownFailure(FetchRecord fetchRecord) {
        finishFailure(fetchRecord, " load failed, end for unknown");
    }

    /**
     * 图片加载中连接断开时结束
     */
    public void onDisconnectedFailure(FetchRecord fetchRecord) {
        finishFailure(fetchRecord, " load failed, end for disconnected");
    }

    /**
     * 图片加载降级时的方式
     */
    public void onDowngradeRetry(RetryRecord record) {
        reportRetry(record, " load failed, downgrade retry");
    }

    /**
     * 图片加载替换http时的重试方式
     */
    public void onHttpReplaceRetry(RetryRecord record) {
        reportRetry(record, " load failed, replace http retry");
    }


    /**
     * 图片加载中属于只尝试一次的重试方式
     */
    public void onOneTimeRetry(RetryRecord record) {
        reportRetry(record, " load failed, one time retry");
    }

    /**
     * 图片加载中属于删除问号的重试方式
     */
    public void onRemoveQueryRetry(RetryRecord record) {
        reportRetry(record, " load failed, remove query retry");
    }

    /**
     * 图片加载中属于自定义域名的重试方式
     */
    public void onRedirectDomainRetry(RetryRecord record) {
        reportRetry(record, " load failed, redirect domain retry");
    }

    /**
     * Every retry callback ends here, so they differ only in their log text.
     */
    private void reportRetry(RetryRecord record, String message) {
        // 已取消时不需要重试
        if (record.cancelled) {
            // A cancelled record keeps going through the report and the retry record; only the log
            // text changes, and sendFetchFailedReport drops its report for a cancelled record.
            message = " load failed, no need retry";
        }

        Logger2.warn(TAG, businessType + message + describeRetry(record));

        // 上报错误日志
        CdnReporter.reportRetryFailure(businessType, record);

        // 加入重试记录
        recordRetry(record);
    }

    /**
     * 图片加载成功时调用
     *
     * @param fetchRecord 请求记录
     * @param totalSize   图片大小
     */
    public void onLoadSuccess(FetchRecord fetchRecord, long totalSize) {
        // Success reuses finishFailure with a null message, so no error line is logged; the
        // failure report is skipped only if fetchRecord.errorCode equals 200.
        Logger2.info(TAG, businessType + " load success" + describeSuccess(fetchRecord, totalSize));

        finishFailure(fetchRecord, null);
    }

    /**
     * Builds the success log suffix; unlike describeFailure it adds no error code, exception or
     * cached connection info.
     */
    private String describeSuccess(FetchRecord fetchRecord, long totalSize) {
        StringBuilder builder = new StringBuilder();

        builder.append(", loadId:");
        builder.append(loadId);
        builder.append(", fetchType:");
        builder.append(fetchRecord.fetchType);
        builder.append(", counter:");
        builder.append(fetchRecord.counter);
        builder.append(", lately:");
        builder.append(fetchRecord.latelyCost);
        builder.append(", total:");
        builder.append(fetchRecord.totalCost);
        builder.append(", size:");
        builder.append(totalSize);
        if (closePreheat) {
            builder.append(", closePreheat:").append(closePreheat);
        }
        builder.append(", fetchUrl:");
        builder.append(fetchRecord.url);
        builder.append(", allDomains:");
        builder.append(fetchRecord.domains);

        // 收集网络信息
        if (fetchRecord.networkTraces != null && fetchRecord.networkTraces.size() == fetchRecord.counter) {
            NetworkTrace networkTrace = fetchRecord.networkTraces.get(fetchRecord.counter - 1);
            if (networkTrace != null) {
                builder.append(", ").append(networkTrace);
            }
        }

        return builder.toString();
    }

    private String describeFailure(FetchRecord fetchRecord) {
        StringBuilder builder = new StringBuilder();

        builder.append(", loadId:");
        builder.append(loadId);
        builder.append(", fetchType:");
        builder.append(fetchRecord.fetchType);
        if (fetchRecord.cancelled) {
            builder.append(", cancel:true");
            // Cancel cost is computed by CdnTimeUtil.getCost from the record's cancel time.
            long cancelCost = CdnTimeUtil.getCost(fetchRecord.cancelTime);
            builder.append(", cancelCost:").append(cancelCost);
        }
        builder.append(", counter:");
        builder.append(fetchRecord.counter);
        builder.append(", lately:");
        builder.append(fetchRecord.latelyCost);
        builder.append(", total:");
        builder.append(fetchRecord.totalCost);
        if (closePreheat) {
            builder.append(", closePreheat:").append(closePreheat);
        }
        builder.append(", errorCode:");
        builder.append(fetchRecord.errorCode);
        builder.append(", e:");
        builder.append(fetchRecord.exception != null ? fetchRecord.exception.toString() : "");
        builder.append(", failedUrl:");
        builder.append(fetchRecord.url);
        builder.append(", allDomains:");
        builder.append(fetchRecord.domains);
        // 收集网络信息
        if (fetchRecord.networkTraces != null && fetchRecord.networkTraces.size() == fetchRecord.counter) {
            NetworkTrace networkTrace = fetchRecord.networkTraces.get(fetchRecord.counter - 1);
            if (networkTrace != null) {
                builder.append(", ").append(networkTrace);
            }
        }

        // Adds the connection info cached for the failed URL, if ConnectionInfoCache holds an
        // entry for it.
        String connectionMessage = describeConnection(fetchRecord.url);
        if (!TextUtils.isEmpty(connectionMessage)) {
            builder.append(connectionMessage);
        }

        return builder.toString();
    }

    private String describeRetry(RetryRecord record) {
        StringBuilder builder = new StringBuilder();

        builder.append(", loadId:");
        builder.append(loadId);
        builder.append(", fetchType:");
        builder.append(record.fetchType);

        if (record.cancelled) {
            builder.append(", cancel:true");
            long cancelCost = CdnTimeUtil.getCost(record.cancelTime);
            builder.append(", cancelCost:").append(cancelCost);
        }
        builder.append(", counter:");
        builder.append(record.counter);
        builder.append(", lately:");
        builder.append(record.latelyCost);
        builder.append(", total:");
        builder.append(record.totalCost);
        if (closePreheat) {
            builder.append(", closePreheat:").append(closePreheat);
        }
        builder.append(", errorCode:");
        builder.append(record.errorCode);
        builder.append(", e:");
        builder.append(record.exception != null ? record.exception.toString() : "");
        builder.append(", failedUrl:");
        builder.append(record.url);
        // 收集网络信息
        if (record.networkTrace != null) {
            builder.append(", ").append(record.networkTrace);
        }

        String connectionMessage = describeConnection(record.url);
        if (!TextUtils.isEmpty(connectionMessage)) {
            builder.append(connectionMessage);
        }

        return builder.toString();
    }

    /**
     * Returns an empty string when the cache has no entry or an empty value for the URL; otherwise
     * it returns the value with a leading comma.
     */
    private String describeConnection(String url) {
        StringBuilder builder = new StringBuilder();

        String connectionInfo = ConnectionInfoCache.connectionInfos.get(url);
        if (!TextUtils.isEmpty(connectionInfo)) {
            builder.append(", ").append(connectionInfo);
        }

        return builder.toString();
    }

    /**
     * Shared end of a load for success and for failure; a null message turns off the error log
     * only.
     */
    private void finishFailure(FetchRecord fetchRecord, String message) {
        if (message != null) {
            Logger2.error(TAG, businessType + message + describeFailure(fetchRecord));
        }

        // 统计最后一次的请求
        updateMonitor(fetchRecord);

        // updateMonitor must run first, because reportFinished posts a task that reads params;
        // finishing a second time sends no further finished report for these params.
        CdnReporter.reportFinished(fetchRecord.cancelled, params);

        if (fetchRecord.errorCode != HttpURLConnection.HTTP_OK) {
            CdnReporter.reportFetchFailure(businessType, fetchRecord);
        }
    }

    /**
     * 检测是否是上次成功，以及新的调用是不是忽略的调用
     */
    private void updateMonitor(FetchRecord fetchRecord) {
        // Locks on the listener, because terminal and ignored callbacks may arrive from different
        // threads and each writes the same group of params fields.
        synchronized (this) {
            // Once a 200 result is stored, no later record replaces it.
            if (params.getFinishedCode() == HttpURLConnection.HTTP_OK) {
                return;
            }

            // 如果是忽略，统计的时候不需要统计
            if (params.getFinishedType() != null && !TYPE_IGNORE.equals(params.getFinishedType()) && TYPE_IGNORE.equals(fetchRecord.type)) {
                return;
            }

            params.setFinishedCode(fetchRecord.errorCode);
            params.setFinishedUrl(fetchRecord.url);
            params.setFinishedDomain(fetchRecord.domain);
            params.setFinishedType(fetchRecord.type);
            params.setFinishedFetchType(fetchRecord.fetchType);
            params.setTotalCostTime(fetchRecord.totalCost);
            params.setRequestCounter(fetchRecord.counter);
            // Stores null when there is no exception, so the finished report leaves out finishedE;
            // recordRetry uses an empty string instead.
            params.setFinishedException(fetchRecord.exception != null ? fetchRecord.exception.toString() : null);
            params.setNetworkTraces(fetchRecord.networkTraces);
            params.setDomains(fetchRecord.domains);
        }
    }

    /**
     * Copies the retry record into a RetryEntry whose cost is the latest attempt's cost and not
     * the total.
     */
    private void recordRetry(RetryRecord record) {
        RetryEntry entry = new RetryEntry();
        entry.setType(record.type);
        entry.setFetchType(record.fetchType);
        entry.setDomain(record.domain);
        entry.setCounter(record.counter);
        entry.setCost(record.latelyCost);
        entry.setCode(record.errorCode);
        entry.setException(record.exception != null ? record.exception.toString() : "");

        if (FETCH_TYPE_SYNC.equals(record.fetchType)) {
            // Sync entries are stored apart from other entries, and getRetryRecords later merges
            // them with sync entries first, then sorts the merged list.
            params.addSyncRecord(entry);
        } else {
            params.addAsyncRecord(entry);
        }
    }

    /**
     * Lets callers supply their own listener type; a loadId of -1 asks the factory to assign one.
     */
    public interface CdnLoadListenerFactory {
        /**
         * 创建CdnLoadListener
         *
         * @param loadId 前面传来的loadId，为-1表示需要为自己创建
         * @return CdnLoadListener
         */
        CdnLoadListener create(long loadId);
    }
}
