/*
 * Process-wide LRU map from request URL to a connection description string, holding at most 60
 * entries, which CdnLoadListener logs and CdnReporter parses for the server IP.
 */
package com.valdanor.basiccomponent.cdn.cache;

import android.util.LruCache;

/**
 * 按url缓存连接信息
 */
public class ConnectionInfoCache {

    public static final LruCache<String, String> connectionInfos = new LruCache<>(60);

}
