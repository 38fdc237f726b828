package com.media.tronplayer;

import android.text.TextUtils;

/**
 * Video URL rewrites.
 */
public class VideoUrlUtils {

    /**
     * An http URL gets the https scheme; any other URL is returned unchanged.
     */
    public static String getHttpsUrl(String url) {
        if (!TextUtils.isEmpty(url) && url.regionMatches(true, 0, "http://", 0, 7)) {
            return "https://" + url.substring(7);
        }
        return url;
    }
}
