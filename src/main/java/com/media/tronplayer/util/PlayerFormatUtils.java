/*
 * Decides whether a stream address is HLS by parsing it as a URL and checking the path for the
 * ".m3u8" suffix; null, empty or malformed input gives false, and malformed input is also logged.
 */
package com.media.tronplayer.util;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.services.LoggerFacade;

import java.net.MalformedURLException;
import java.net.URL;

public class PlayerFormatUtils {
    private static final String TAG = "PlayerFormatUtils";

    public static boolean isHLS(String urlStr) {
        boolean ret = false;
        if (!TextUtils.isEmpty(urlStr)) {
            try {
                URL url = new URL(urlStr);
                String path = url.getPath();
                // getPath excludes the query, so ".../a.m3u8?t=1" matches; the suffix check is
                // case-sensitive.
                ret = path.endsWith(".m3u8");
            } catch (MalformedURLException e) {
                LoggerFacade.getInstance().info(TAG, "Exception check m3u8: " + urlStr);
            }
        }
        return ret;
    }
}
