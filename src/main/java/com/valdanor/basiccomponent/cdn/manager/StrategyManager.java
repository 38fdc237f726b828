/*
 * Answers CDN policy questions from the current ConfigManager state. It decides which error codes
 * mean downgrade, apn-wap, ignore, HTTP, retry-only or query removal, which thresholds and retry
 * counts apply, and which URL to try next. getCdnUrl tries the redirect URL, then a weighted
 * backup domain, then a random downgrade IP, and otherwise returns the redirect URL. Backup and IP
 * matches are cached per host. The singleton registers itself as a config listener on its first
 * uncached lookup, so every config update clears both caches. Backup candidates are filtered
 * through FetcherRecordManager.checkDomainAvailable, which ties selection to recorded domain
 * health.
 */
package com.valdanor.basiccomponent.cdn.manager;

import android.util.Pair;

import com.valdanor.basiccomponent.cdn.model.Backup;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.basiccomponent.cdn.model.ExceptionCodeStrategy;
import com.valdanor.basiccomponent.cdn.model.IpDowngradeAddress;
import com.valdanor.basiccomponent.cdn.model.RetryInfo;
import com.valdanor.basiccomponent.cdn.model.SpecialRetryInfo;
import com.valdanor.basiccomponent.cdn.util.CdnWeightSelector;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.net.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * 策略管理类
 *
 */
public class StrategyManager implements ConfigManager.ConfigListener {

    /**
     * Filled lazily from the holder's instance by getInstance.
     */
    private static StrategyManager instance;
    // 配置缓存
    private final Map<String, List<String>> ipCache = new ConcurrentHashMap<>();
    /**
     * Keyed by host. It is static, yet it is cleared together with the instance's ipCache in
     * onConfigUpdated.
     */
    private static final Map<String, Backup> backupCache = new ConcurrentHashMap<>();
    /**
     * Set on the first uncached backup or IP lookup, so the listener is added once through either
     * path.
     */
    private static boolean listenerRegistered = false;

    private StrategyManager() {
    }

    /**
     * The holder class creates the single instance when it is first referenced; the field only
     * caches that reference.
     */
    public static StrategyManager getInstance() {
        if (instance == null) {
            instance = StrategyManager.InstanceHolder.INSTANCE;
        }
        return instance;
    }

    private static class InstanceHolder {
        private static final StrategyManager INSTANCE = new StrategyManager();
    }

    /**
     * 根据配置，判断当前的domain是否需要降级到IP。
     * @param domain 当前要下载的domain
     */
    public static boolean isDomainBlocked(String domain) {
        // True for domains configured for IP downgrade. FetcherRecordManager uses this to skip
        // recording for them.
        return ConfigManager.getInstance().getIpSet().contains(domain);
    }

    /**
     * 是否上报异常启用状态
     * @param errorCode 错误码
     * @return  启用状态
     */
    public static boolean isReportableCode(int errorCode) {
        // Reporting is on by default. Only an error code found in a non-empty no-report list turns
        // it off.
        boolean reportable = true;
        ExceptionCodeStrategy strategy = ConfigManager.getInstance().getExceptionCodeStrategy();
        if (strategy != null) {
            List<Integer> noReportMarmotCodeList = strategy.getNoReportMarmotCodeList();
            if (noReportMarmotCodeList != null && noReportMarmotCodeList.size() != 0) {
                if (noReportMarmotCodeList.contains(errorCode)) {
                    reportable = false;
                }
            }
        }
        return reportable;
    }

    /**
     * 判断 apnWap 问题
     * @param errorCode 错误码
     * @return  结果
     */
    public static boolean isApnWapCode(int errorCode) {
        // The code checks below all follow this lookup. They answer false when there is no
        // exception strategy, its list is null or empty, or the code is absent from the list.
        boolean apnWap = false;
        ExceptionCodeStrategy exceptionCodeStrategy = ConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy != null) {
            List<Integer> apnWapCodeList = exceptionCodeStrategy.getApnWapCodeList();
            if (apnWapCodeList != null && apnWapCodeList.size() > 0) {
                if (apnWapCodeList.contains(errorCode)) {
                    apnWap = true;
                }
            }
        }
        return apnWap;
    }

    /**
     * 是否忽略异常
     * @param errorCode 错误码
     * @return 结果
     */
    public static boolean isIgnoreCode(int errorCode) {
        // False unless the code is listed in the configured ignore list.
        boolean ignore = false;
        ExceptionCodeStrategy exceptionCodeStrategy = ConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy != null) {
            List<Integer> ignoreCodeList = exceptionCodeStrategy.getIgnoreCodeList();
            if (ignoreCodeList != null && ignoreCodeList.size() > 0) {
                if (ignoreCodeList.contains(errorCode)) {
                    ignore = true;
                }
            }
        }
        return ignore;
    }

    /**
     * 判断当前异常码是否属于Domain异常
     * @param errorCode 错误码
     * @return 是否降级
     */
    public static boolean isDowngradeCode(int errorCode) {
        // A true result here is what makes FetcherRecordManager count a failure toward disabling
        // the domain.
        boolean downgrade = false;
        ExceptionCodeStrategy exceptionCodeStrategy = ConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy != null) {
            List<Integer> downgradeCodeList = exceptionCodeStrategy.getDowngradeCodeList();
            if (downgradeCodeList != null && downgradeCodeList.size() > 0) {
                if (downgradeCodeList.contains(errorCode)) {
                    downgrade = true;
                }
            }
        }
        return downgrade;
    }

    /**
     * 是否走HTTP
     * @param errorCode 错误码
     * @return 结果
     */
    public static boolean isUseHttpCode(int errorCode) {
        // False unless the code is listed in the configured use-HTTP list.
        boolean useHttp = false;
        ExceptionCodeStrategy exceptionCodeStrategy = ConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy != null) {
            List<Integer> useHttpCodeList = exceptionCodeStrategy.getUseHttpCodeList();
            if (useHttpCodeList != null && useHttpCodeList.size() > 0) {
                if (useHttpCodeList.contains(errorCode)) {
                    useHttp = true;
                }
            }
        }
        return useHttp;
    }

    /**
     * 判断当前异常码是否只重试
     * @param errorCode 错误码
     * @return  是否只重试
     */
    public static boolean isJustRetryCode(int errorCode) {
        // False unless the code is listed in the configured just-retry list.
        boolean justRetry = false;
        ExceptionCodeStrategy exceptionCodeStrategy = ConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy != null) {
            List<Integer> justRetryCodeList = exceptionCodeStrategy.getJustRetryCodeList();
            if (justRetryCodeList != null && justRetryCodeList.size() > 0) {
                if (justRetryCodeList.contains(errorCode)) {
                    justRetry = true;
                }
            }
        }
        return justRetry;
    }

    /**
     * 判断当前异常码是否移除请求参数
     * @param errorCode 错误码
     * @return  是否移除参数
     */
    public static boolean isRemoveQueryCode(int errorCode) {
        // False unless the code is listed in the configured remove-query list.
        boolean remove = false;
        ExceptionCodeStrategy exceptionCodeStrategy = ConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy != null) {
            List<Integer> removeQueryCodeList = exceptionCodeStrategy.getRemoveQueryCodeList();
            if (removeQueryCodeList != null && removeQueryCodeList.size() > 0) {
                if (removeQueryCodeList.contains(errorCode)) {
                    remove = true;
                }
            }
        }
        return remove;
    }

    /**
     * 获取 apnWap 禁用的阈值
     */
    public static int getApnWapFailedThreshold() {
        // A configured value is used only if it is positive. A config of 3 gives 3; a config of 0
        // or less, or no strategy, gives 5.
        int defaulApnWapFailedThreshold = 5;
        ExceptionCodeStrategy exceptionCodeStrategy = ConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy != null) {
            int apnWapFailedThreshold = exceptionCodeStrategy.getApnWapFailedCountThreshold();
            if (apnWapFailedThreshold > 0) {
                defaulApnWapFailedThreshold = apnWapFailedThreshold;
            }
        }
        return defaulApnWapFailedThreshold;
    }

    /**
     * 获取失败的阈值
     *
     * @return 失败的阈值
     */
    public static int getFailedCountThreshold() {
        int defaultFailedCountThreshold = 5;
        CdnTotalStrategy totalStrategy = ConfigManager.getInstance().getTotalStrategy();
        if (totalStrategy != null) {
            // Whenever a total strategy exists, its value replaces the default of 5 with no range
            // check.
            defaultFailedCountThreshold = totalStrategy.getFailedCountThreshold();
        }
        return defaultFailedCountThreshold;
    }

    /**
     * 获取降级后回升的次数阈值
     *
     * @return 次数阈值
     */
    public static int getDowngradeCountThreshold() {
        int defaultDowngradeCountThreshold = 50;
        CdnTotalStrategy totalStrategy = ConfigManager.getInstance().getTotalStrategy();
        if (totalStrategy != null) {
            // Whenever a total strategy exists, its value replaces the default of 50 with no range
            // check. This is the number of disabled-domain checks between probes.
            defaultDowngradeCountThreshold = totalStrategy.getDowngradeCountThreshold();
        }
        return defaultDowngradeCountThreshold;
    }

    /**
     * 获取重试次数
     */
    public static int getRetryCount(String host) {
        // The result is always a threshold plus one, and is 4 when nothing is configured. A
        // general threshold of 2 gives 3. A later special entry whose domain list holds the host,
        // with threshold 5, gives 6.
        int defaultRetryCount = 4;
        // The labeled block lets each missing config piece exit early with the count computed so
        // far.
        compile:
        {
            CdnTotalStrategy totalStrategy = ConfigManager.getInstance().getTotalStrategy();
            if (totalStrategy == null) {
                break compile;
            }
            RetryInfo retryInfo = totalStrategy.getRetryInfo();
            if (retryInfo == null) {
                break compile;
            }
            int retryThreshold = retryInfo.getRetryThreshold();
            defaultRetryCount = retryThreshold + 1;
            List<SpecialRetryInfo> specialRetryInfos = retryInfo.getSpecialRetryInfoList();
            if (specialRetryInfos == null || specialRetryInfos.size() == 0) {
                break compile;
            }
            boolean matched = false;
            for (SpecialRetryInfo specialRetryInfo : specialRetryInfos) {
                if (specialRetryInfo == null) {
                    continue;
                }
                // Only entries whose platform value is 1 or 3 are considered. The first such entry
                // listing the host wins, and the loop stops there.
                matched = specialRetryInfo.getPlatform() == 1 || specialRetryInfo.getPlatform() == 3;
                if (!matched) {
                    continue;
                }
                List<String> domainList = specialRetryInfo.getDomainList();
                if (domainList != null && domainList.contains(host)) {
                    retryThreshold = specialRetryInfo.getRetryThreshold();
                    defaultRetryCount = retryThreshold + 1;
                    break;
                }
            }
        }
        return defaultRetryCount;
    }

    /**
     * domain映射
     * @param originDomain 源domain
     * @param originUrl 源url
     * @return 替换后的url
     */
    public static String replaceDomainMapping(String originDomain, String originUrl)  {
        // The replacement swaps every occurrence of the source domain in the URL, not only the
        // host part.
        String targetDomain = ConfigManager.getInstance().getDomainFirmMap().get(originDomain);
        if (targetDomain == null) {
            return originUrl;
        } else {
            return originUrl.replace(originDomain, targetDomain);
        }
    }


    /**
     * 根据配置做CDN备份、降级。</p>
     * 获取Backup Url或者IP Downgrade Url。
     * @param domain 当前CDN请求的Domain
     * @param originUrl 当前CDN请求的URL
     * @param excludeDomain 当前CDN的排除做降级的Domain列表
     */
    public String getCdnUrl(String requestKey, String originUrl, String originDomain, List<String> excludeDomain, List<Integer> errorCodes, String pxgDomainUrl, String domain) {
        // This check comes first, so when ExceptionUtils asks for the redirect URL, backup and IP
        // lookups are skipped entirely.
        if (ExceptionUtils.shouldUseRedirectUrl(errorCodes)) {
            Logger2.info("Cdn.StrategyManager", "requestedDomainList:" + excludeDomain.toString() + ", downgrade but use redirectUrl:" + pxgDomainUrl);
            return pxgDomainUrl;
        }

        // 先查找是否需要注入Backup，如果不需要，再查找是否需要注入IP降级的URL。
        Pair<Boolean, String> backupResult = selectBackupUrl(requestKey, originUrl, originDomain, excludeDomain, domain);
        // A first value of true means the URL was rewritten; false means it came back unchanged.
        if (backupResult.first) {
            return backupResult.second;
        }

        // IP downgrade is tried only when no backup domain could be chosen.
        Pair<Boolean, String> ipResult = selectIpDowngradeUrl(originUrl, originDomain, excludeDomain, domain);
        if (ipResult.first) {
            return ipResult.second;
        }

        // 都找不到，返回 pxgDomainUrl
        return pxgDomainUrl;
    }

    /**
     * 根据Backup策略替换 Domain，生成新的 URL
     * @param originUrl 当前 CDN 下发的 URL
     * @param domain 当前 CDN 下发的 Domain
     * @param excludeDomain 需要排除的 Domain
     * @return 返回新的 URL
     */
    public Pair<Boolean, String> selectBackupUrl(String requestKey, String originUrl, String domain, List<String> excludeDomain, String host) {
        // 步骤1  查找缓存
        Backup backup = backupCache.get(host);
        // Only matched hosts are cached, so a host with no backup entry rescans the config on
        // every call.
        if (backup != null) {
            return selectFromBackup(requestKey, originUrl, domain, backup, excludeDomain);
        }

        // 步骤2  注册监听，配置更新时清除缓存
        if (!listenerRegistered) {
            ConfigManager.getInstance().addListener(this);
            listenerRegistered = true;
        }

        // 步骤3  查找配置
        CdnTotalStrategy totalStrategy = ConfigManager.getInstance().getTotalStrategy();
        // The listener is registered before this check, so a later config update still clears the
        // caches even though nothing matched now.
        if (totalStrategy == null) {
            return new Pair<>(false, originUrl);
        }
        List<Backup> backupStrategy = totalStrategy.getBackupStrategy();
        if (backupStrategy == null || backupStrategy.size() == 0) {
            return new Pair<>(false, originUrl);
        }
        for (Backup backupInfo : backupStrategy) {
            if (backupInfo == null) {
                continue;
            }
            String originalDomain = backupInfo.getDomain();
            List<String> backupDomainList = backupInfo.getBackupDomainList();
            // Entries are compared with the host, while the domain argument is the string that
            // gets replaced in the URL.
            if (originalDomain == null || backupDomainList.size() == 0) {
                continue;
            }
            if (host.equals(originalDomain)) {
                // The cache holds the whole Backup entry rather than the chosen domain, so each
                // call re-filters candidates by availability and weight.
                backupCache.put(host, backupInfo);
                return selectFromBackup(requestKey, originUrl, domain, backupInfo, excludeDomain);
            }
        }

        return new Pair<>(false, originUrl);
    }

    /**
     * 从 Backup 里面按权重取出一个有效的 Domain，生成新的 URL
     */
    private Pair<Boolean, String> selectFromBackup(String requestKey, String originUrl, String originDomain, Backup backup, List<String> excludeDomain) {
        List<String> backupDomainList = backup.getBackupDomainList();
        List<String> availableBackupDomainList = new ArrayList<>();
        List<Integer> availableBackupWeightList = new ArrayList<>();
        Boolean backupEnabled = false;
        // Weights are read at the same index as the domain, so the two backup lists must stay
        // aligned. A candidate is skipped if it is null, equal to the origin domain, in the
        // exclude list, or currently disabled. The availability check also counts skips and may
        // post a probe.
        for (int i = 0; i < backupDomainList.size(); i++) {
            String backupDomain = backupDomainList.get(i);
            if (backupDomain == null || originDomain.equals(backupDomain)
                    || excludeDomain != null && excludeDomain.contains(backupDomain)) {
                continue;
            }
            if (!FetcherRecordManager.checkDomainAvailable(requestKey, backupDomain)) {
                continue;
            }
            availableBackupDomainList.add(backupDomain);
            availableBackupWeightList.add(backup.getBackupWeightList().get(i));
        }
        int size = availableBackupDomainList.size();
        if (size == 0) {
            return new Pair<>(backupEnabled, originUrl);
        }
        String selDomain;
        // A single candidate is used directly. Otherwise a weighted pick is made, and an index
        // outside the candidate range falls back to a uniform random pick.
        if (size == 1) {
            selDomain = availableBackupDomainList.get(0);
        } else {
            int weightPosition = CdnWeightSelector.getInstance().selectIndexByWeight(availableBackupWeightList, false);
            if (weightPosition < 0 || weightPosition >= size) {
                weightPosition = CdnWeightSelector.getInstance().randomIndex(size);
            }
            selDomain = availableBackupDomainList.get(weightPosition);
        }
        if (selDomain != null) {
            // Every occurrence of the origin domain in the URL is replaced with the chosen domain.
            return new Pair<>(true, originUrl.replace(originDomain, selDomain));
        }
        return new Pair<>(backupEnabled, originUrl);
    }

    /**
     * 根据IP Downgrade策略替换 Domain，生成新的 URL
     * @param originUrl 当前 CDN 下发的 URL
     * @param domain 当前 CDN 下发的 Domain
     * @param excludeDomain 需要排除的 Domain
     * @return 返回新的 URL
     */
    public Pair<Boolean, String> selectIpDowngradeUrl(String originUrl, String domain, List<String> excludeDomain, String host) {
        // 步骤1  查找缓存
        List<String> ipList = ipCache.get(host);
        // A cached list skips the config scan until the next config update clears the cache.
        if (ipList != null) {
            return selectRandomIpUrl(originUrl, domain, ipList, excludeDomain);
        }

        // 步骤2  注册监听
        if (!listenerRegistered) {
            ConfigManager.getInstance().addListener(this);
            listenerRegistered = true;
        }

        // 步骤3  查找配置
        CdnTotalStrategy totalStrategy = ConfigManager.getInstance().getTotalStrategy();
        if (totalStrategy == null) {
            return new Pair<>(false, originUrl);
        }
        List<IpDowngradeAddress> ipStrategy = totalStrategy.getIpStrategy();
        if (ipStrategy == null || ipStrategy.size() == 0) {
            return new Pair<>(false, originUrl);
        }
        for (IpDowngradeAddress ipDowngradeAddress : ipStrategy) {
            if (ipDowngradeAddress == null) {
                continue;
            }
            String domainTemp = ipDowngradeAddress.getDomain();
            // For type 1, Pattern.matches requires the regex to match the whole host, not a
            // substring. Any match type other than 0 or 1 never matches.
            int matchType = ipDowngradeAddress.getMatchType();
            ipList = ipDowngradeAddress.getIpList();
            if (domainTemp == null || ipList == null || ipList.size() == 0) {
                continue;
            }
            // 0: 完全匹配, 1: 正则匹配
            if (matchType == 0 && domainTemp.equals(host)) {
                // The IP list is cached under the host, so a regex match is evaluated only once
                // per host between config updates.
                ipCache.put(host, ipList);
                return selectRandomIpUrl(originUrl, domain, ipList, excludeDomain);
            } else if (matchType == 1 && Pattern.matches(domainTemp, host)) {
                ipCache.put(host, ipList);
                return selectRandomIpUrl(originUrl, domain, ipList, excludeDomain);
            }
        }

        return new Pair<>(false, originUrl);
    }


    /**
     * 从 Ip列表里面随机取出一个有效的 Ip，生成新的 URL
     */
    private static Pair<Boolean, String> selectRandomIpUrl(String originUrl, String domain, List<String> ipList, List<String> excludeDomain) {
        List<String> availableIpList = new ArrayList<>();

        for (String ip : ipList) {
            // The exclude list is checked against the IPs themselves, so IPs already tried are
            // left out.
            if (ip == null || excludeDomain != null && excludeDomain.contains(ip)) {
                continue;
            }
            availableIpList.add(ip);
        }
        if (availableIpList.size() == 0) {
            return new Pair<>(false, originUrl);
        }

        int size = availableIpList.size();
        // The pick is uniform at random; no weights apply to IPs.
        String selectedIp = availableIpList.get(CdnWeightSelector.getInstance().randomIndex(size));
        if (selectedIp != null) {
            // 替换为IP只走HTTP，不走HTTPS
            String result = originUrl;
            // The scheme is changed before the domain is swapped, so an https URL for the domain
            // becomes an http URL carrying the chosen IP in place of the domain.
            if (originUrl.startsWith("https://")) {
                result = originUrl.replace("https://", "http://");
            }
            return new Pair<>(true, result.replace(domain, selectedIp));
        }
        return new Pair<>(false, originUrl);
    }

    /**
     * 配置变更时清除缓存
     */
    @Override
    public void onConfigUpdated() {
        // Both caches are cleared so that the next lookup re-reads backup and IP entries from the
        // new config.
        backupCache.clear();
        ipCache.clear();
    }

    @Override
    public String getListenerName() {
        return "StrategyManager";
    }
}
