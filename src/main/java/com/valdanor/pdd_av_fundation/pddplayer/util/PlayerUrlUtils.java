/*
 * Edits URL query strings. parseQuery decodes the query into an ordered key/value map,
 * removeQueryParams deletes named keys from that map, and buildQuery re-encodes what remains onto
 * the path.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayerUrlUtils {

    /**
     * The rebuilt URL keeps only the protocol, host, port and path plus the new query, so any
     * fragment or user info is dropped. Any exception, such as one from a malformed URL or a null
     * list, is logged and gives null.
     */
    public static URL removeQueryParams(String url, List<String> paramList) {
        URL urlObj;
        try {
            urlObj = new URL(url);
            Map<String, String> paramMap = parseQuery(url);
            for (String param : paramList) {
                paramMap.remove(param);
            }
            String newQuery = buildQuery(paramMap);
            String newPath = urlObj.getPath() + newQuery;
            urlObj = new URL(urlObj.getProtocol(), urlObj.getHost(), urlObj.getPort(), newPath);
        } catch (Exception e) {
            PlayerLogger.e("PlayerUrlUtils", "", e.getMessage());
            return null;
        }
        return urlObj;
    }

    public static Map<String, String> parseQuery(String url) {
        Map<String, String> queryParams = new LinkedHashMap<>();
        try {
            // With no query, getQuery returns null and split throws, so the catch returns an empty
            // map. A repeated key keeps its first position but takes the last value.
            String query = new URL(url).getQuery();

            String[] pairs = query.split("&");
            for (String pair : pairs) {
                // Splits at the first "=", so "a=b=c" gives key "a" and value "b=c". Both parts
                // are decoded as UTF-8. A pair without "=" is a key with an empty value.
                int separatorIndex = pair.indexOf("=");
                String key = URLDecoder.decode(separatorIndex < 0 ? pair : pair.substring(0, separatorIndex), "UTF-8");
                String value = separatorIndex < 0 ? "" : URLDecoder.decode(pair.substring(separatorIndex + 1), "UTF-8");
                queryParams.put(key, value);
            }
        } catch (Exception e) {
            PlayerLogger.e("PlayerUrlUtils", "", e.getMessage());
        }
        return queryParams;
    }

    public static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder queryBuilder = new StringBuilder();

        // An empty map gives "", so no bare "?" is added. Otherwise the trailing "&" is removed:
        // {a=1, b=x y} gives "?a=1&b=x+y", since URLEncoder writes spaces as "+".
        if (!params.isEmpty()) {
            queryBuilder.append("?");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Keys and values are encoded as UTF-8 again, as parseQuery decoded them.
                queryBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8")).append("&");
            }
            queryBuilder.deleteCharAt(queryBuilder.length() - 1);
        }

        return queryBuilder.toString();
    }
}
