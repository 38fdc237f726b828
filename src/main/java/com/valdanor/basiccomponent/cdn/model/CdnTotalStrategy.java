/*
 * Root Gson model for the whole CDN strategy payload, grouping route, free-flow, preheat, backup,
 * IP, detection and retry settings with two integer thresholds and a domain-to-cache-key map. Each
 * list or map is null when its key is absent, and each int is 0. The parallel domain and weight
 * lists inside each CdnFirm and Backup are built only when transformCdnFirmStrategy and
 * transformBackupStrategy run; until then their list getters return empty lists.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class CdnTotalStrategy {
    @SerializedName("route_strategy")
    private List<RedirectModel> routeStrategy;
    @SerializedName("free_flow_strategy")
    private List<FreeFlow> freeFlowStrategy;
    @SerializedName("preheat_strategy")
    private List<CdnFirm> cdnFirmStrategy;
    @SerializedName("backup_domain_strategy")
    private List<Backup> backupStrategy;
    @SerializedName("ip_strategy")
    private List<IpDowngradeAddress> ipStrategy;
    @SerializedName("domain_detect_info")
    private List<CdnDetectUrl> cdnDetectStrategy;
    @SerializedName("retry_info")
    private RetryInfo retryInfo;
    /**
     * The JSON key and field name differ here and below: domain_ban_threshold fills
     * failedCountThreshold and domain_detect_threshold fills downgradeCountThreshold, so a search
     * by only one of the two names misses the other.
     */
    @SerializedName("domain_ban_threshold")
    private int failedCountThreshold;
    @SerializedName("domain_detect_threshold")
    private int downgradeCountThreshold;

    /**
     * Map from a domain string to a cache key string; null if the payload omits it.
     */
    @SerializedName("domain_cdn_cache_key_map")
    private Map<String, String> domainCdnCacheKeyMap;

    public List<RedirectModel> getRouteStrategy() {
        return routeStrategy;
    }

    public void setRouteStrategy(List<RedirectModel> routeStrategy) {
        this.routeStrategy = routeStrategy;
    }

    public List<FreeFlow> getFreeFlowStrategy() {
        return freeFlowStrategy;
    }

    public void setFreeFlowStrategy(List<FreeFlow> freeFlowStrategy) {
        this.freeFlowStrategy = freeFlowStrategy;
    }

    public List<CdnFirm> getCdnFirmStrategy() {
        return cdnFirmStrategy;
    }

    public void setCdnFirmStrategy(List<CdnFirm> cdnFirmStrategy) {
        this.cdnFirmStrategy = cdnFirmStrategy;
    }

    public List<Backup> getBackupStrategy() {
        return backupStrategy;
    }

    public void setBackupStrategy(List<Backup> backupStrategy) {
        this.backupStrategy = backupStrategy;
    }

    public List<IpDowngradeAddress> getIpStrategy() {
        return ipStrategy;
    }

    public void setIpStrategy(List<IpDowngradeAddress> ipStrategy) {
        this.ipStrategy = ipStrategy;
    }

    public List<CdnDetectUrl> getCdnDetectStrategy() {
        return cdnDetectStrategy;
    }

    public void setCdnDetectStrategy(List<CdnDetectUrl> cdnDetectStrategy) {
        this.cdnDetectStrategy = cdnDetectStrategy;
    }

    public RetryInfo getRetryInfo() {
        return retryInfo;
    }

    public void setRetryInfo(RetryInfo retryInfo) {
        this.retryInfo = retryInfo;
    }

    public int getFailedCountThreshold() {
        return failedCountThreshold;
    }

    public void setFailedCountThreshold(int failedCountThreshold) {
        this.failedCountThreshold = failedCountThreshold;
    }

    public int getDowngradeCountThreshold() {
        return downgradeCountThreshold;
    }

    public void setDowngradeCountThreshold(int downgradeCountThreshold) {
        this.downgradeCountThreshold = downgradeCountThreshold;
    }

    public Map<String, String> getDomainCdnCacheKeyMap() {
        return domainCdnCacheKeyMap;
    }

    public void setDomainCdnCacheKeyMap(Map<String, String> domainCdnCacheKeyMap) {
        this.domainCdnCacheKeyMap = domainCdnCacheKeyMap;
    }

    /**
     * Calls initDomainAndWeight on each non-null CdnFirm and returns early on a null or empty
     * list; because that method returns at once for entries already filled, calling this again
     * changes nothing for them.
     */
    public void transformCdnFirmStrategy() {
        if (cdnFirmStrategy == null || cdnFirmStrategy.size() == 0) {
            return;
        }
        for (CdnFirm cdnFirm : cdnFirmStrategy) {
            if (cdnFirm == null) {
                continue;
            }
            cdnFirm.initDomainAndWeight();
        }
    }

    /**
     * Same pass over backupStrategy: a null or empty list returns, null elements are skipped, and
     * each Backup builds its lists once.
     */
    public void transformBackupStrategy() {
        if (backupStrategy == null || backupStrategy.size() == 0) {
            return;
        }
        for (Backup backUp : backupStrategy) {
            if (backUp == null) {
                continue;
            }
            backUp.initDomainAndWeight();
        }
    }
}
