/*
 * Mutable record of one image load's monitoring data, filled by CdnLoadListener and read by
 * CdnReporter when it builds the finished report. Retry entries go into two stacks, created on
 * first use, which getRetryRecords merges into one sorted list the first time it has anything to
 * merge. After that merge, the cached list is returned as it is and later entries stay in the
 * stacks. The reported flag is set by CdnReporter; addExtra checks it, but the plain setters do
 * not.
 */
package com.valdanor.basiccomponent.cdn.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * <p>存放一次请求的监控信息。</p>
 *
 */
public class CdnMonitorParams {

    /**
     * fetchType = sync 同步重试记录
     * fetchType = 其他 异步重试记录
     */
    private Stack<RetryEntry> syncRecords;
    /**
     * Holds entries whose fetchType is anything other than sync; like syncRecords it stays null
     * until the first add.
     */
    private Stack<RetryEntry> asyncRecords;

    /**
     * networkTrace: 网络库使用情况
     */
    private List<NetworkTrace> networkTraces;

    /**
     * finishedType: 完成时的类型，如ignore
     * finishedFetchType: 完成时的请求类型
     */
    private String finishedType;
    private String finishedFetchType;
    /**
     * Public, and also has a getter and setter; it holds null when the final record had no
     * exception.
     */
    public String finishedException;

    /**
     * originUrl：原始的图片请求 URL
     * originDomain:   originUrl 所属的域名
     * headerHost:  请求使用的headerHost
     */
    private String originUrl;
    private String originDomain;
    private String headerHost;

    /**
     * 扩展字段
     */
    private Map<String, String> extras;

    /**
     * firstDomain: 第一个域名。
     * finishedUrl: 完成时的最终链接
     * finishedDomain: 完成时的域名
     * finishedCode：成功为200，其他为失败使用的错误码
     * requestCounter：请求的次数
     * totalCostTime：获取图片请求消耗的时间
     */
    private String firstDomain;
    private String finishedUrl;
    private String finishedDomain;
    /**
     * Stays 0 until updateMonitor stores a record; once it is 200, updateMonitor stops changing
     * the finished fields.
     */
    private int finishedCode;
    private int requestCounter;
    private long totalCostTime;

    /***
     * businessType: 业务类型
     * domains：请求过程中的域名列表
     */
    private String businessType;
    private List<String> domains;

    /**
     * isFreeFlow: 是否采用免流
     * isClosePreheat: 是否关闭预热
     */
    private boolean freeFlow;
    private boolean closePreheat;

    /**
     * reported：是否已经上报，上报后不接受新的上报数据
     */
    private boolean reported = false;

    /**
     * isEnableParallel: 是否开启并发请求
     * isReadParallelConfig: 是否读取到并发配置
     */
    private boolean enableParallel = false;
    private boolean readParallelConfig = false;

    /**
     * Merged and sorted view of both stacks; it is returned directly, so callers get the live list
     * and not a copy.
     */
    private final List<RetryEntry> retryRecords = new ArrayList<>();

    /**
     * netLibrary：获取图片时使用的网络库
     */
    private String netLibrary = "empty";

    private long loadId;
    private String process;

    /**
     * domains starts as an empty list, but setDomains replaces it with whatever the caller passes,
     * including null.
     */
    public CdnMonitorParams() {
        domains = new ArrayList<>();
        requestCounter = 0;
    }

    public long getLoadId() {
        return loadId;
    }


    public void setLoadId(long loadId) {
        this.loadId = loadId;
    }

    public boolean isReported() {
        return reported;
    }

    /**
     * Set by CdnReporter before it posts the finished report; afterwards addExtra ignores new
     * keys.
     */
    public void markReported() {
        this.reported = true;
    }

    public boolean isEnableParallel() {
        return enableParallel;
    }

    public void setEnableParallel(boolean enableParallel) {
        this.enableParallel = enableParallel;
    }

    public boolean isReadParallelConfig() {
        return readParallelConfig;
    }

    public void setReadParallelConfig(boolean readParallelConfig) {
        this.readParallelConfig = readParallelConfig;
    }

    /**
     * Synchronized with the two add methods so a merge cannot interleave with a push.
     */
    public List<RetryEntry> getRetryRecords() {
        synchronized (this) {
            // Once filled, the cached list is returned and the stacks are not read again, so
            // entries pushed after the first merge never show up; an empty result is rebuilt on
            // the next call.
            if (this.retryRecords.size() > 0) {
                return this.retryRecords;
            }

            if (syncRecords != null && syncRecords.size() > 0) {
                // Iterating a Stack visits entries from bottom to top, which is push order; null
                // entries are skipped, and the stack is cleared once its entries are moved.
                for (RetryEntry record : syncRecords) {
                    if (record != null) {
                        retryRecords.add(record);
                    }
                }

                syncRecords.clear();
            }

            if (asyncRecords != null && asyncRecords.size() > 0) {
                for (RetryEntry record : asyncRecords) {
                    if (record != null) {
                        retryRecords.add(record);
                    }
                }

                asyncRecords.clear();
            }

            if (retryRecords.size() > 0) {
                // Final order comes from RetryEntry's compareTo, not from sync-then-async order.
                Collections.sort(retryRecords);
            }

            return this.retryRecords;
        }
    }

    /**
     * The stack is created on the first add under the same lock that getRetryRecords takes.
     */
    public void addSyncRecord(RetryEntry entry) {
        synchronized (this) {
            if (this.syncRecords == null) {
                syncRecords = new Stack<>();
            }

            this.syncRecords.push(entry);
        }
    }

    public void addAsyncRecord(RetryEntry entry) {
        synchronized (this) {
            if (this.asyncRecords == null) {
                asyncRecords = new Stack<>();
            }

            this.asyncRecords.push(entry);
        }
    }

    /**
     * Reads the library name from the first trace and caches it in the field; with no traces it
     * returns the cached value, which starts as "empty".
     */
    public String getNetLibrary() {
        if (this.networkTraces != null && this.networkTraces.size() > 0) {
            this.netLibrary = this.networkTraces.get(0).getNetLibrary();
        }
        return this.netLibrary;
    }

    public List<NetworkTrace> getNetworkTraces() {
        return networkTraces;
    }

    public void setNetworkTraces(List<NetworkTrace> networkTraces) {
        this.networkTraces = networkTraces;
    }

    public String getFinishedType() {
        return finishedType;
    }

    public void setFinishedType(String finishedType) {
        this.finishedType = finishedType;
    }

    public String getFinishedFetchType() {
        return finishedFetchType;
    }

    public void setFinishedFetchType(String finishedFetchType) {
        this.finishedFetchType = finishedFetchType;
    }

    public void setFinishedException(String finishedException) {
        this.finishedException = finishedException;
    }

    public String getFinishedException() {
        return finishedException;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    /**
     * Dropped silently once reported; a repeated key overwrites the earlier value.
     */
    public void addExtra(String key, String value) {
        if (reported) {
            return;
        }
        if (extras == null) {
            extras = new HashMap<>(4);
        }
        extras.put(key, value);
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public String getHeaderHost() {
        return headerHost;
    }

    public void setHeaderHost(String headerHost) {
        this.headerHost = headerHost;
    }

    public boolean isClosePreheat() {
        return closePreheat;
    }

    public void setClosePreheat(boolean closePreheat) {
        this.closePreheat = closePreheat;
    }

    public boolean isFreeFlow() {
        return freeFlow;
    }

    public void setFreeFlow(boolean freeFlow) {
        this.freeFlow = freeFlow;
    }

    public String getOriginDomain() {
        return originDomain;
    }

    public void setOriginDomain(String originDomain) {
        this.originDomain = originDomain;
    }

    public String getFirstDomain() {
        return firstDomain;
    }

    public void setFirstDomain(String firstDomain) {
        this.firstDomain = firstDomain;
    }

    public String getFinishedUrl() {
        return finishedUrl;
    }

    public void setFinishedUrl(String finishedUrl) {
        this.finishedUrl = finishedUrl;
    }

    public int getFinishedCode() {
        return finishedCode;
    }

    public void setFinishedCode(int finishedCode) {
        this.finishedCode = finishedCode;
    }

    public String getFinishedDomain() {
        return finishedDomain;
    }

    public void setFinishedDomain(String finishedDomain) {
        this.finishedDomain = finishedDomain;
    }

    public void setDomains(List<String> domains) {
        this.domains = domains;
    }

    public int getRequestCounter() {
        return requestCounter;
    }

    public void setRequestCounter(int requestCounter) {
        this.requestCounter = requestCounter;
    }

    public long getTotalCostTime() {
        return totalCostTime;
    }

    public void setTotalCostTime(long totalCostTime) {
        this.totalCostTime = totalCostTime;
    }

    /**
     * Calls getRetryRecords and so can trigger the merge; with no entries it returns no_need,
     * otherwise the types joined by commas in sorted order, so types a and b give "a,b".
     */
    public String getAllRetryTypes() {
        List<RetryEntry> records = getRetryRecords();
        int size = records.size();
        if (size == 0) {
            return "no_need";
        }

        StringBuilder allRetryTypes = new StringBuilder();
        RetryEntry record;
        for (int i = 0; i < size; i++) {
            record = records.get(i);
            if (record != null) {
                allRetryTypes.append(record.getType());
                if (i != size - 1) {
                    allRetryTypes.append(",");
                }
            }
        }

        return allRetryTypes.toString();
    }

    /**
     * Uses List.toString, so domains a and b give "[a, b]".
     */
    public String getDomains() {
        return domains.toString();
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    /**
     * Calls getAllRetryTypes, so logging this object can merge the retry stacks as a side effect.
     */
    @Override
    public String toString() {
        return "CdnMonitorParams{"
                + "allRetryTypes=" + getAllRetryTypes()
                + ", finishedType='" + finishedType + '\''
                + ", finishedFetchType='" + finishedFetchType + '\''
                + ", finishedException='" + finishedException + '\''
                + ", originDomain='" + originDomain + '\''
                + ", finishedDomain='" + finishedDomain + '\''
                + ", originUrl='" + originUrl + '\''
                + ", firstDomain='" + firstDomain + '\''
                + ", finishedUrl='" + finishedUrl + '\''
                + ", finishedCode='" + finishedCode + '\''
                + ", domains=" + getDomains()
                + ", requestCounter='" + requestCounter + '\''
                + ", businessType='" + businessType + '\''
                + ", totalCostTime=" + totalCostTime
                + '}';
    }
}
