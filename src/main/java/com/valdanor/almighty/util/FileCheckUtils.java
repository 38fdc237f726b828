package com.valdanor.almighty.util;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Map;

/**
 * Emptiness and equality checks for names, ids, versions and collections.
 */
public class FileCheckUtils {
    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEqual(CharSequence a, CharSequence b) {
        return TextUtils.equals(a, b);
    }

    /**
     * A name that is set.
     */
    public static boolean check(CharSequence name) {
        return !TextUtils.isEmpty(name);
    }

    public static boolean isSameVersion(String a, String b) {
        return !TextUtils.isEmpty(a) && TextUtils.equals(a, b);
    }
}
