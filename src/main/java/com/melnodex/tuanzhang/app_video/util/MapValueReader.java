/*
 * Reads a map entry by key and returns the default when the value is absent or null.
 */
package com.melnodex.tuanzhang.app_video.util;

import java.util.Map;

public class MapValueReader {
    public <T> T getValueOrDefault(Map<String, Object> rawDataInfo, String key, T defaultValue) {
        Object rst = rawDataInfo.get(key);
        return rst == null ? defaultValue : (T) rst;
    }
}
