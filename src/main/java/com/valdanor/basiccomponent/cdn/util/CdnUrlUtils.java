package com.valdanor.basiccomponent.cdn.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Small URL rewrites the CDN retries use.
 */
public class CdnUrlUtils {
    /**
     * The host of url, or "" when it has none.
     */
    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = Uri.parse(url).getHost();
        return host != null ? host : "";
    }

    /**
     * The same URL over plain http.
     */
    public static String toHttp(String url) {
        if (url != null && url.startsWith("https://")) {
            return "http://" + url.substring("https://".length());
        }
        return url;
    }

    /**
     * The URL without its query and fragment.
     */
    public static String removeQuery(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }
}
