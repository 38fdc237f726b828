/*
 * Extracts a URL's path, forcing a leading slash.
 */
package com.melvetor.android.common.url;

import android.net.Uri;

import com.valdanor.logger.Logger2;

public class UrlUtils {

    public static String getUrlPath(String url) {

        Uri uri = Uri.parse(url);

        if (uri == null) {
            Logger2.error("UrlUtils", "url:%s parse null", url);
            return "";
        }

        String path = uri.getPath();
        // A null path is returned as null, not "". A relative "a/b" becomes "/a/b".
        if (path != null && !path.startsWith("/")) {
            path = '/' + path;
        }

        return path;
    }
}
