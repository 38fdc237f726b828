/*
 * Holds the HTTP DNS configuration read through Gson and turns it into an ordered list of resolver
 * request URLs. getHttpdnsRequestUrls builds and caches an IPv4 URL list, plus an IPv6 one when
 * the delegate's IP mode is 2, through randomUrls, which orders hosts by a seed that changes
 * daily. banRequestUrl moves a failed URL to the back of its cached list, so later calls return it
 * last. isValidHost separately checks a domain against the blacklist and whitelist patterns. The
 * list methods synchronize on the instance; isValidHost does not.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.codec.TextDigest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * @Info HttpDns配置
 */

public class DnsConfigInfo {
    private static final String TAG = "DnsConfigInfo";

    /**
     * Cached IPv4 request URLs, filled lazily by getHttpdnsRequestUrls and reordered by
     * banRequestUrl; not part of the configuration itself.
     */
    @Expose(serialize = false, deserialize = false)
    private List<String> sortedRequestList = new ArrayList<>();

    /**
     * Cached IPv6 request URLs, filled only while the IP mode is 2 and then placed ahead of the
     * IPv4 list.
     */
    @Expose(serialize = false, deserialize = false)
    private List<String> sortedIpv6RequestList = new ArrayList<>();

    @SerializedName("dns_ttl_max")
    public int dns_ttl_max = 60;

    @SerializedName("dns_bg_ttl_min_mobile")
    public int dns_bg_ttl_min_mobile = 600;

    @SerializedName("dns_bg_ttl_min")
    public int dns_bg_ttl_min = 600;

    @SerializedName("refresh_interval")
    public int refresh_interval = 500;

    @SerializedName("scheme")
    public String scheme = "http";

    @SerializedName("path")
    public String path = "/d";

    @SerializedName("encryKey")
    public String encryKey = "";

    @SerializedName("hosts")
    public List<String> hosts = new ArrayList<>();

    @SerializedName("hosts_ipv6")
    public List<String> hostsIpv6 = new ArrayList<>();

    @SerializedName("params")
    public HashMap<String, String> params = new HashMap<>();

    @SerializedName("preload_host_list")
    public List<String> preloadHostList = new CopyOnWriteArrayList<>();

    @SerializedName("persistent_host_list")
    public List<String> persistentHostList = new CopyOnWriteArrayList<>();

    @SerializedName("pattern_str")
    public String patternStr = "";

    @SerializedName("black_pattern_str")
    public String blackPatternStr = "";

    /**
     * Compiled lazily from patternStr and blackPatternStr on first use and then kept, so changing
     * either string later on the same instance has no effect; transient, so Gson skips them.
     */
    private transient Pattern pattern;
    private transient Pattern blackPattern;

    /**
     * 86400000 ms is 24 hours.
     */
    @SerializedName("max_persistent_time")
    public long maxPersistentTime = 86400000L;

    /**
     * Defaults stay in place for any key missing from the JSON, because Gson calls this no-arg
     * constructor and then overwrites only the fields it finds.
     */
    public DnsConfigInfo() {
        this.scheme = "http";
        hosts.add("203.0.113.35");
        hosts.add("203.0.113.36");
        this.path = "/d";
        params.put("ttl", "1");
        params.put("id", "DNS_ACCOUNT_ID");
        hostsIpv6.add("2001:db8::1130");
        this.encryKey = getDefaultAppKey();

    }

    private static String getDefaultAppKey() {
        return "YOUR_ENCRYPT_KEY";
    }

    /**
     * An empty host is rejected first. A host matching the blacklist is rejected. Without a
     * whitelist pattern every other host passes; with one, a host passes if it matches the
     * whitelist or appears in preloadHostList.
     */
    public boolean isValidHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }

        try {
            if (!TextUtils.isEmpty(blackPatternStr)) {
                if (blackPattern == null) {
                    blackPattern = Pattern.compile(blackPatternStr);
                }
                if (blackPattern.matcher(host).matches()) {
                    return false;
                }
            }
            if (TextUtils.isEmpty(patternStr)) {
                return true;
            }
            if (pattern == null) {
                pattern = Pattern.compile(patternStr);
            }
            if (pattern == null) {
                return false;
            }
            // The preload list lets listed hosts through even when they do not match the
            // whitelist.
            return pattern.matcher(host).matches() || (preloadHostList != null && preloadHostList.contains(host));
        } catch (Throwable throwable) {
            Logger2.info(TAG, "isValidHost error:%s", throwable);
        }

        // Reached only when compiling or matching throws, for example on an invalid regex; the
        // error is logged and the host is accepted.
        return true;

    }

    /**
     * Lists are built once per instance and reused until an exception swaps in the fixed fallback
     * lists. Each call returns a new list, so callers cannot change the cache. With IP mode 2, for
     * example, the result is IPv6 URLs followed by IPv4 URLs.
     */
    public synchronized List<String> getHttpdnsRequestUrls() {
        int ipMode = DnsDelegateProvider.getInstance().getIpMode();
        try {
            if (sortedRequestList.isEmpty()) {
                sortedRequestList.addAll(randomUrls(hosts, false));
            }
            // The IPv6 list is built only if the IP mode is 2 when this runs; a later mode change
            // does not clear either list.
            if (sortedIpv6RequestList.isEmpty() && ipMode == 2) {
                sortedIpv6RequestList.addAll(randomUrls(hostsIpv6, true));
            }
        } catch (Exception e) {
            // Any failure in randomUrls, such as an empty hosts list or a bad URI, replaces the
            // IPv4 cache with fixed URLs built from the default hosts, path and query.
            List<String> list = new ArrayList<>();
            list.add(new StringBuilder()
                    .append("http").append("://")
                    .append("203.0.113.35")
                    .append("/d?ttl=1&id=DNS_ACCOUNT_ID").toString());
            list.add(new StringBuilder()
                    .append("http").append("://")
                    .append("203.0.113.36")
                    .append("/d?ttl=1&id=DNS_ACCOUNT_ID").toString());
            sortedRequestList = list;

            // The mode is read again here instead of using ipMode.
            if (DnsDelegateProvider.getInstance().getIpMode() == 2) {
                List<String> ipv6list = new ArrayList<>();
                ipv6list.add(new StringBuilder().append("http")
                        .append("://[").append("2001:db8::1130").append("]")
                        .append("/d?ttl=1&id=DNS_ACCOUNT_ID").toString());
                sortedIpv6RequestList = ipv6list;
            }
            Logger2.error(TAG, "getHttpdnsRequestUrl:%s use default url:%s", e.getMessage(), sortedRequestList);
        }

        List<String> urls = new ArrayList<>();

        // If the mode is 2 but the IPv6 list came out empty, only IPv4 URLs are returned.
        if (ipMode == 2 && !sortedIpv6RequestList.isEmpty()) {
            urls.addAll(sortedIpv6RequestList);
            urls.addAll(sortedRequestList);
        } else {
            urls.addAll(sortedRequestList);
        }
        Logger2.info(TAG, "get httpdns request urls:%s", urls);
        return urls;
    }

    /**
     * Builds one URL per non-empty host as scheme, host, path and a query made from params. The
     * pick index is taken from the seed hash each round: with hosts [A, B, C] and random 7, 7 % 3
     * = 1 takes B, 7 % 2 = 1 takes C, and 7 % 1 = 0 takes A, giving B, C, A.
     */
    private List<String> randomUrls(List<String> hosts, boolean isIpv6) throws URISyntaxException {

        List<String> sortedRequestList = new ArrayList<>();
        // 按天变化的种子，决定 host 的排列顺序
        String seed = TextDigest.digest(DnsDelegateProvider.getInstance().getSeed() + System.currentTimeMillis() / (24L * 60L * 60L * 1000L));
        // The seed combines the delegate seed with the day number, which is the current time
        // divided by 86400000 ms. The order therefore stays the same for a whole day and changes
        // on the next. A null digest falls back to 1.
        int random = Math.abs((null == seed ? 1 : seed.hashCode()));
        StringBuffer sb = new StringBuffer("");
        // Entries with an empty key or value are skipped, and the order follows HashMap iteration.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry != null) {
                    if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                        sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
                    }
                }
            }
            // Drops the trailing ampersand; with no usable params the query stays empty.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }

        // Thrown before any URL is built, so the caller switches to the fallback lists.
        if (hosts.size() < 1) {
            throw new IllegalStateException("hosts is null");
        }
        List<String> hostPool = new ArrayList<>(hosts);

        while (!hostPool.isEmpty()) {
            String url;
            // Removing each picked host shrinks the pool, so every host is used exactly once.
            String host = hostPool.remove(random % hostPool.size());
            if (!TextUtils.isEmpty(host)) {
                if (isIpv6) {
                    // The URI constructor needs square brackets around an IPv6 literal host.
                    host = "[" + host + "]";
                }
                // The multi-argument URI constructor quotes characters that are not legal in each
                // component.
                url = new URI(scheme, host, path, sb.toString(), null).toString();
                sortedRequestList.add(url);
            }
        }
        Logger2.info(TAG, "random httpdns request urls:%s", sortedRequestList);
        return sortedRequestList;
    }

    /**
     * Moves a known URL to the end of whichever cached list holds it, without dropping it, so it
     * is still tried but last. Unknown URLs are ignored.
     */
    public synchronized void banRequestUrl(String url) {
        if (sortedRequestList.contains(url)) {
            sortedRequestList.remove(url);
            Logger2.info(TAG, "banRequestUrl:%s", url);
            sortedRequestList.add(url);
        }

        if (sortedIpv6RequestList.contains(url)) {
            sortedIpv6RequestList.remove(url);
            Logger2.info(TAG, "banRequestUrl:%s", url);
            sortedIpv6RequestList.add(url);
        }
    }

    /**
     * Leaves out hostsIpv6 and both cached URL lists.
     */
    @Override
    public String toString() {
        return "DnsConfigInfo{" +
                ", dns_ttl_max=" + dns_ttl_max +
                ", dns_bg_ttl_min_mobile=" + dns_bg_ttl_min_mobile +
                ", dns_bg_ttl_min=" + dns_bg_ttl_min +
                ", refresh_interval=" + refresh_interval +
                ", scheme='" + scheme + '\'' +
                ", path='" + path + '\'' +
                ", encryKey='" + encryKey + '\'' +
                ", hosts=" + hosts +
                ", params=" + params +
                ", preloadHostList=" + preloadHostList +
                ", persistentHostList=" + persistentHostList +
                ", patternStr='" + patternStr + '\'' +
                ", blackPatternStr='" + blackPatternStr + '\'' +
                ", pattern=" + pattern +
                ", blackPattern=" + blackPattern +
                ", maxPersistentTime=" + maxPersistentTime +
                '}';
    }
}
