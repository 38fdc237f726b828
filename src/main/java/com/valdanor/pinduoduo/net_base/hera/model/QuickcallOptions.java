/*
 * Options object holding flags, a retry count, policy, priority, extension strings, an optional
 * custom shard pair and pre-resolved IPs per host. The setters check the shard pair and IP lists
 * before storing them. copy builds a new instance through the private constructor, so the same
 * checks and map copying apply to every copy.
 */
package com.valdanor.pinduoduo.net_base.hera.model;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.util.IpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class QuickcallOptions implements Cloneable {
    private Pair<String, String> customShardInfo;
    private boolean gzip = false;
    private boolean isSdk = true;
    private boolean needCmt = false;
    private int policy = 3;
    private int priority = 0;
    /**
     * Volatile and only ever replaced as a whole map by setPreResolveIps, never modified in place
     * by this class, so a reader sees either the old map or the new one.
     */
    private volatile HashMap<String, List<String>> preResolveIps = new HashMap<>();
    private int retryCnt = 0;
    /**
     * ConcurrentHashMap rejects null keys and values, so putExtension with either one null throws
     * NullPointerException, and so does putAllExtensions if the given map holds a null.
     */
    private Map<String, String> extensionMap = new ConcurrentHashMap();
    private boolean standaloneCookie = false;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public QuickcallOptions() {
    }

    /**
     * Passes the inputs through the same methods callers use, so the maps are copied into this
     * instance's own containers and invalid shard or IP data is dropped again.
     */
    private QuickcallOptions(boolean isSdk, boolean needCmt, boolean gzip, int retryCnt, int policy, int priority, boolean standaloneCookie, Map<String, String> extensionMap, Pair<String, String> customShardInfo, HashMap<String, List<String>> preIpList) {
        this.isSdk = isSdk;
        this.needCmt = needCmt;
        this.gzip = gzip;
        this.retryCnt = retryCnt;
        this.policy = policy;
        this.priority = priority;
        this.standaloneCookie = standaloneCookie;
        putAllExtensions(extensionMap);
        setCustomShardInfo(customShardInfo);
        setPreResolveIps(preIpList);
    }

    public void setSdk(boolean isSdk) {
        this.isSdk = isSdk;
    }

    public boolean isNeedCmt() {
        return this.needCmt;
    }

    public void setNeedCmt(boolean needCmt) {
        this.needCmt = needCmt;
    }

    public boolean isGzip() {
        return this.gzip;
    }

    public int getRetryCnt() {
        return this.retryCnt;
    }

    public void setRetryCnt(int retryCnt) {
        this.retryCnt = retryCnt;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setPolicy(int policy) {
        this.policy = policy;
    }

    /**
     * Stores a new pair only when both parts are non-empty; otherwise the previous value is kept
     * rather than cleared.
     */
    public void setCustomShardInfo(Pair<String, String> shardInfo) {
        if (shardInfo != null && !TextUtils.isEmpty(shardInfo.first) && !TextUtils.isEmpty(shardInfo.second)) {
            this.customShardInfo = new Pair<>(shardInfo.first, shardInfo.second);
        }
    }

    /**
     * Builds a fresh map that keeps only hosts with a non-empty name and at least one IP accepted
     * by IpUtils.isValidIp, logging each rejected IP. For example, {"h": ["ip1", "bad"], "":
     * ["ip2"]} becomes {"h": ["ip1"]} if only "bad" is rejected.
     */
    public void setPreResolveIps(HashMap<String, List<String>> preIpsMap) {
        if (preIpsMap != null) {
            HashMap<String, List<String>> maps = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : preIpsMap.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null && entry.getValue().size() > 0) {
                    List<String> ips = new ArrayList<>();
                    String host = entry.getKey();
                    for (String ip : entry.getValue()) {
                        if (IpUtils.isValidIp(ip)) {
                            ips.add(ip);
                        } else {
                            Logger2.error("Quickcall.Options", "setPreResolveIps has invalid ip:%s ,host:%s", ip, host);
                        }
                    }
                    if (ips.size() > 0) {
                        maps.put(host, ips);
                    }
                }
            }
            // If nothing survives the filtering, the current map is left as it is, so an
            // all-invalid input cannot clear IPs set earlier.
            if (maps.size() > 0) {
                this.preResolveIps = maps;
                Logger2.info("Quickcall.Options", "setPreResolveIps ips:%s", maps);
            }
        }
    }

    public void putExtension(String key, String value) {
        this.extensionMap.put(key, value);
    }

    public void putAllExtensions(Map<String, String> ext) {
        if (ext != null) {
            this.extensionMap.putAll(ext);
        }
    }

    public String getExtension(String key) {
        return this.extensionMap.get(key);
    }

    /**
     * The copy gets its own extension map, pair and IP lists, while the strings inside them are
     * shared.
     */
    public QuickcallOptions copy() {
        return new QuickcallOptions(this.isSdk, this.needCmt, this.gzip, this.retryCnt, this.policy, this.priority, this.standaloneCookie, this.extensionMap, this.customShardInfo, this.preResolveIps);
    }

    @Override
    public String toString() {
        // preResolveIps is not included in this text.
        return "Options{isSdk=" + this.isSdk + ", needCmt=" + this.needCmt + ", gzip=" + this.gzip + ", retryCnt=" + this.retryCnt + ", policy=" + this.policy + ", priority=" + this.priority + ", standaloneCookie=" + this.standaloneCookie + ", customShardInfo=" + this.customShardInfo + ", extensionMap=" + this.extensionMap + '}';
    }
}
