/*
 * Maps a path to a normalized storage path through AVCommonShell and keeps the original path when
 * the lookup gives null or empty.
 */
package com.valdanor.pdd_av_fundation.pddplayer.g;

import android.text.TextUtils;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;

public class StorageResolver {
    private boolean enableApiCheck;

    public StorageResolver() {
        // The switch is read once per instance.
        enableApiCheck = InnerPlayerGreyUtil.isABWithMemCache("ab_enable_storage_api_check", true);
    }

    public String resolveStoragePath(String path) {
        String result = lookupStoragePath(path);
        return !TextUtils.isEmpty(result) ? result : path;
    }

    private String lookupStoragePath(String path) {
        // When the check is off, the path comes back unchanged.
        if (!enableApiCheck) {
            return path;
        }
        return AVCommonShell.getInstance().normalizeUrl(path);
    }
}
