package com.valdanor.merchant.image_select.util;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Decoded thumbnails kept while the picker is open; the picker clears it when it closes.
 */
public final class ImageSelectCache {
    private static final ImageSelectCache INSTANCE = new ImageSelectCache();
    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    public static ImageSelectCache getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }

    public synchronized Bitmap get(String key) {
        return bitmaps.get(key);
    }

    public synchronized void clear() {
        bitmaps.clear();
    }
}
