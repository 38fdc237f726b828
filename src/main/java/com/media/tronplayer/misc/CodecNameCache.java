package com.media.tronplayer.misc;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The decoder name chosen for each MIME type, so the codec list is read once per type.
 */
public class CodecNameCache {

    private static final CodecNameCache sInstance = new CodecNameCache();

    private final ConcurrentHashMap<String, String> mNames = new ConcurrentHashMap<>();

    public static CodecNameCache getInstance() {
        return sInstance;
    }

    public String getCachedCodecName(String mimeType) {
        return mimeType == null ? null : mNames.get(mimeType);
    }

    public void cacheCodecName(String mimeType, String name) {
        if (mimeType != null && name != null) {
            mNames.put(mimeType, name);
        }
    }
}
