/*
 * URL helpers built on android.net.Uri: matching an API path against exact or "{0}"-wildcard
 * patterns, and pulling the host or the path out of a URL string. The matcher follows the same
 * prefix-then-regex steps as TitanUtil.isApiMatch, but it runs inside a catch that turns any
 * exception into false.
 */
package com.valdanor.basiccomponent.titan.util;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 关于URL的工具类
 */
public class UrlUtils {

    private static final String TAG = "UrlUtils";

    /**
     * 判断 api 是否和pattern list 匹配，pattern list 支持通配符模式，其中通配符为"{0}"
     */
    public static boolean isApiMatch(String api, List<String> patterns){
        // The whole scan sits in one try. A null entry in patterns, or a pattern that fails to
        // compile, ends it with false even if a later pattern would match.
        try {
            if(TextUtils.isEmpty(api)){
                return false;
            }

            if(patterns == null || patterns.isEmpty()){
                return false;
            }

            if(patterns.contains(api)){
                return true;
            }

            for(String pattern: patterns){
                if(!pattern.contains("{0}")){
                    continue;
                }

                // 先匹配通配符之前的前缀
                int longestPrefix = pattern.indexOf('{');
                if(longestPrefix == -1){
                    Logger2.error(TAG, "parse pattern error\uff0c pattern:%s", pattern);
                    continue;
                }

                if(!api.startsWith(pattern.substring(0, longestPrefix))){
                    continue;
                }

                // 将 "{0}" 替换为通配符 "([^/]+?)"
                pattern = pattern.replace("{0}", "([^/]+?)");
                pattern = "^" + pattern + "$";
                if(Pattern.compile(pattern).matcher(api).matches()){
                    return true;
                }
            }
        } catch (Exception ignore){
        }


        return false;
    }

    /**
     * 从url中获取到host部分
     */
    public static String getHostFromUrl(String url) {
        // Uri.parse does not validate, so malformed text still parses; getHost then returns null
        // when the string has no authority, such as a bare path.
        Uri uri = Uri.parse(url);
        if (uri == null) {
            Logger2.error(TAG, "url:%s parse null", url);
            return "";
        }
        return uri.getHost();
    }

    /**
     * 从url中获取到域名后面的地址，以 / 开头
     */
    public static String getPathFromUrl(String url) {
        String localUrl = "";
        try {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                Logger2.error(TAG, "url:%s parse null", url);
                return "";
            }
            localUrl = uri.getPath();
            if (localUrl != null && !localUrl.startsWith("/")) {
                localUrl = "/" + localUrl;
            }
        } catch (Throwable e){
            Logger2.error(TAG, "getPathFromUrl e:%s", e.getMessage());
        }
        return localUrl;
    }


}
