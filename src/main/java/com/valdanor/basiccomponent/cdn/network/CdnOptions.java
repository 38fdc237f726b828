/*
 * Mutable per-request options: public retry, attempt, cache, strict and timeout fields, plus
 * header and parameter maps and network traces. putParam and putHeader log and drop null keys or
 * values, since ConcurrentHashMap rejects nulls.
 */
package com.valdanor.basiccomponent.cdn.network;

import com.valdanor.basiccomponent.cdn.cache.NetworkTrace;
import com.valdanor.logger.Logger2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CdnOptions {

    public int retryCount = 0;
    public int maxRetries = 3;
    public int maxAttempts = 3;
    public boolean allowCache = false;
    public boolean strictMode = false;
    public long timeoutMillis;

    private final Map<String, String> headers = new ConcurrentHashMap<>();
    private final Map<String, String> params = new ConcurrentHashMap<>();
    private NetworkTrace primary;
    private List<NetworkTrace> backups;

    public void putParam(String key, String value) {
        if (key != null && value != null) {
            params.put(key, value);
        } else {
            Logger2.warn("Cdn.Options", "key or value may be null, key:" + key + ", " +
                    "value:" + value);
        }
    }

    public void putHeader(String key, String value) {
        if (key != null && value != null) {
            headers.put(key, value);
        } else {
            Logger2.warn("Cdn.Options", "key or value may be null, key:" + key + ", " +
                    "value:" + value);
        }
    }

    /**
     * Returns the live map, so changes made by callers affect these options, and a direct put of a
     * null throws instead of being logged.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public NetworkTrace getPrimary() {
        return primary;
    }

    /**
     * Null unless assigned, so callers check it before iterating.
     */
    public List<NetworkTrace> getBackups() {
        return backups;
    }

}
