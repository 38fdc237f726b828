/*
 * Tracks per-domain CDN health in two static maps, so that callers can skip failing domains and
 * later bring them back. Failures with a configured downgrade code count toward disabling a
 * domain. Failures with an apn-wap code count toward disabling its connectivity. Any success
 * resets both counters and re-enables the domain. While a domain is disabled, each availability
 * check bumps a skip counter; at the threshold a background probe of a detect URL is posted, and
 * only a matching probe goes through the success path. Domains in the configured IP set are left
 * out of recording entirely.
 */
package com.valdanor.basiccomponent.cdn.manager;

import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.model.CdnDetectUrl;
import com.valdanor.basiccomponent.cdn.model.KeyCounter;
import com.valdanor.basiccomponent.cdn.model.KeyStats;
import com.valdanor.basiccomponent.cdn.network.CdnUrlMatcher;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.TaskRunnable;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CDN 降级和回升管理类
 *
 */
public class FetcherRecordManager {
    // 下载统计
    private static final Map<String, KeyStats> domainStatusMap = new ConcurrentHashMap<>();
    // 连通统计
    private static final Map<String, KeyCounter> connectiveStatusMap = new ConcurrentHashMap<>();

    /**
     * 下载失败，统计次数-降级
     * @param domain 失败的domain
     * @param errorCode 错误码
     * @param failedMsg 错误消息
     */
    public static void onFetchFailed(String domain, int errorCode, String failedMsg) {
        // Domains in the IP set are neither counted nor reset, so their stats are left exactly as
        // they were.
        if (StrategyManager.isDomainBlocked(domain)) {
            return;
        }

        // The entry is created even when the code matches neither list, so checkDomainAvailable
        // will later find stats for this domain.
        ensureDomainStatus(domain);

        if (StrategyManager.isDowngradeCode(errorCode)) {
            KeyStats keyStats = domainStatusMap.get(domain);
            if (keyStats == null) {
                Logger2.warn("Cdn.FetcherRecord", "onFetchFailed domainStatus null, domain:%s, errorCode:%d, failedMsg:%s", domain, errorCode, failedMsg);
                return;
            }
            keyStats.incrementPrimaryCount();
            // The count keeps rising past the threshold until a success resets it. With a
            // threshold of 5, the fifth downgrade-code failure with no success in between disables
            // the domain.
            if (keyStats.getPrimaryCount() >= StrategyManager.getFailedCountThreshold()) {
                keyStats.setEnabled(Boolean.FALSE);
                Logger2.info("Cdn.FetcherRecord", "domain:%s downgrading, errorCode:%d, failedCount:%d, failedMsg:%s", domain, errorCode, keyStats.getPrimaryCount(), failedMsg);
            }
        } else if (StrategyManager.isApnWapCode(errorCode)) {
            // Connectivity entries are created only here, so isDomainConnective reports true for
            // any domain that never had an apn-wap failure.
            if (connectiveStatusMap.get(domain) == null) {
                connectiveStatusMap.put(domain, new KeyCounter(domain));
            }
            KeyCounter connectiveDomainStatus = connectiveStatusMap.get(domain);
            if (connectiveDomainStatus == null) {
                Logger2.warn("Cdn.FetcherRecord", "onFetchFailed connectiveDomainStatus null, domain:%s, errorCode:%d, failedMsg:%s", domain, errorCode, failedMsg);
                return;
            }
            connectiveDomainStatus.incrementCount();
            if (connectiveDomainStatus.getCount() >= StrategyManager.getApnWapFailedThreshold()) {
                connectiveDomainStatus.setEnabled(Boolean.FALSE);
                Logger2.info("Cdn.FetcherRecord", "domain:%s close domain connective, errorCode:%d, failedCount:%d, failedMsg:%s", domain, errorCode, connectiveDomainStatus.getCount(), failedMsg);
            }
        }

    }

    /**
     * 下载成功，重置-回升
     * @param domain 成功的domain
     */
    public static void onFetchSuccess(String domain) {
        if (StrategyManager.isDomainBlocked(domain)) {
            return;
        }

        ensureDomainStatus(domain);

        // A success re-enables the domain and zeroes the failure counters in both maps, but leaves
        // the skip counter used by checkDomainAvailable as it is.
        KeyStats keyStats = domainStatusMap.get(domain);
        if (keyStats != null) {
            if (!keyStats.isEnabled()) {
                Logger2.info("Cdn.FetcherRecord", "domain:%s upgrading success, now can be use directly, needn't downgrading", domain);
            }
            keyStats.setEnabled(true);
            keyStats.setPrimaryCount(0);
        }
        KeyCounter connectiveDomainStatus = connectiveStatusMap.get(domain);
        if (connectiveDomainStatus != null) {
            if (!connectiveDomainStatus.isEnabled()) {
                Logger2.info("Cdn.FetcherRecord", "domain:%s now can be support domain connective", domain);
            }
            connectiveDomainStatus.setEnabled(true);
            connectiveDomainStatus.setCount(0);
        }
    }

    /**
     * 确保domain存在
     */
    private static void ensureDomainStatus(String domain) {
        if (domainStatusMap.get(domain) == null) {
            domainStatusMap.put(domain, new KeyStats(domain));
        }
    }

    /**
     * 检测域名可用性
     */
    public static boolean checkDomainAvailable(String requestKey, String domain)  {
        // Because the entry is ensured first, the final return of true is reached only if the map
        // lookup still yields null.
        ensureDomainStatus(domain);

        KeyStats keyStats = domainStatusMap.get(domain);
        if (keyStats != null) {
            boolean enabled = keyStats.isEnabled();
            // Each check of a disabled domain adds one to the skip counter. With a threshold of 50
            // and the counter at 0, fifty such checks raise it to 50, and the next check starts a
            // probe and sets the counter back to 0.
            if (!enabled) {
                Logger2.info("Cdn.FetcherRecord", "domain:%s is disable", domain);
                if (keyStats.getSecondaryCount() >= StrategyManager.getDowngradeCountThreshold()) {
                    Logger2.info("Cdn.FetcherRecord", "domain:%s start upgrading detect", domain);
                    asyncDetectDomain(requestKey, domain);
                    keyStats.setSecondaryCount(0);
                } else {
                    keyStats.incrementSecondaryCount();
                }
            }
            // The value was read before any probe was posted, so the probe's outcome only affects
            // later checks.
            return enabled;
        }
        return true;
    }

    /**
     * 检测域名的连通性
     */
    public static boolean isDomainConnective(String domain)  {

        // This lookup is read-only and never creates an entry, unlike checkDomainAvailable.
        KeyCounter connectiveDomainStatus = connectiveStatusMap.get(domain);
        if (connectiveDomainStatus != null) {
            boolean enabled = connectiveDomainStatus.isEnabled();
            if (!enabled) {
                Logger2.info("Cdn.FetcherRecord", "domain:%s is close domain connective", domain);
            }
            return enabled;
        }
        return true;
    }

    /**
     * 异步检测domain，只有成功了才认为此domain可以回升
     */
    private static void asyncDetectDomain(final String requestKey, final String domain) {
        // The detect URL is built on the calling thread before the task is posted.
        final String detectUrl = buildDetectUrl(domain);
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Image, "FetcherRecordManager#asyncCdnDetect", new TaskRunnable() {
            @Override
            public void run() {
                try {
                    // A detector registered for the request key is preferred, and DomainDetectImpl
                    // is the fallback.
                    CdnUrlMatcher cdnUrlMatcher = DetectorRegistry.getInstance().getDetector(requestKey);
                    if (cdnUrlMatcher == null) {
                        cdnUrlMatcher = new DomainDetectImpl();
                    }
                    if (cdnUrlMatcher.matches(detectUrl)) {
                        Logger2.info("Cdn.FetcherRecord", "detectUrl:%s has upgrading detect success", detectUrl);
                        // A matching probe takes the full success path, re-enabling the domain and
                        // clearing both failure counters.
                        onFetchSuccess(domain);
                    } else {
                        Logger2.info("Cdn.FetcherRecord", "detectUrl:%s has upgrading detect failed", detectUrl);
                        // The domain stays disabled. Its skip counter was already reset, so a full
                        // new window of checks must pass before the next probe.
                        ensureDomainStatus(domain);
                        KeyStats keyStats = domainStatusMap.get(domain);
                        if (keyStats != null) {
                            keyStats.setEnabled(false);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are logged and swallowed, leaving the domain state unchanged.
                    Logger2.error("Cdn.FetcherRecord", "asyncDetect host has exception, url:%s, e:%s", detectUrl, e.toString());
                }
            }
        });
    }

    /**
     * 根据Domain获取DetectUrl
     */
    private static String buildDetectUrl(String domain) {

        String scheme = "http://"; // 如果不设置 http schema，默认走 http
        String path = "/notdel.jpg"; // 如果没有配置 path，默认走 /notdel.jpg

        // Scheme type 1 selects https, and any other value keeps http. A blank configured path
        // keeps the default path, and the URL is scheme, then domain, then path.
        CdnDetectUrl detectUrl = ConfigManager.getInstance().getCdnDetectUrl(domain);
        if (detectUrl != null) {
            int schemaType = detectUrl.getDetectScheme();
            if (schemaType == 1) {
                scheme = "https://";
            }
            if (!TextUtils.isEmpty(detectUrl.getDetectPath())) {
                path = detectUrl.getDetectPath();
            }
        }

        return scheme + domain + path;
    }
}
