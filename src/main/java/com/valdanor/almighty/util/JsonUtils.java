package com.valdanor.almighty.util;

import org.json.JSONArray;

import java.util.HashSet;
import java.util.Set;

/**
 * JSON to collection helpers.
 */
public class JsonUtils {
    public static Set<String> toStringSet(JSONArray array) {
        Set<String> set = new HashSet<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i, null);
                if (value != null) {
                    set.add(value);
                }
            }
        }
        return set;
    }
}
