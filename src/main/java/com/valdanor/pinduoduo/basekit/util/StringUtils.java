/*
 * String helpers built on Android TextUtils, chiefly a literal, non-regex replace-all that
 * presizes its output buffer.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.text.TextUtils;

import java.util.UUID;

/**
 * @Description 字符串处理的一些工具方法<br>
 */
public class StringUtils {
    private static boolean enabled = true;

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }


    /**
     * The 36-character UUID text loses its four hyphens, leaving 32 hex digits.
     */
    public static String generateUuid() {
        return replace(UUID.randomUUID().toString(), "-", "");
    }

    /**
     * Null input gives null, an empty search returns the input, and a null replacement deletes
     * matches. Matches are found left to right without overlap. When search and replacement
     * lengths differ, a first pass counts matches to size the builder: "a-b-c" with "-" replaced
     * by "" has 2 matches, so capacity is 5 + (0 - 1) × 2 = 3 and the result is "abc".
     */
    public static String replace(String str, String str2, String str3) {
        if (str == null) {
            return null;
        }
        if (isEmpty(str2)) {
            return str;
        }
        if (str3 == null) {
            str3 = "";
        }
        int length = str.length();
        int length2 = str2.length();
        int length3 = str3.length();
        int capacity = length;
        if (length2 != length3) {
            int i = 0;
            int searchFrom = 0;
            while (true) {
                int found = str.indexOf(str2, searchFrom);
                if (found == -1) {
                    break;
                }
                i++;
                searchFrom = found + length2;
            }
            if (i == 0) {
                return str;
            }
            capacity += (length3 - length2) * i;
        }
        int index = str.indexOf(str2, 0);
        if (index == -1) {
            return str;
        }
        StringBuilder sb = new StringBuilder(capacity);
        int i2 = 0;
        while (index != -1) {
            sb.append((CharSequence) str, i2, index);
            sb.append((CharSequence) str3);
            i2 = index + length2;
            index = str.indexOf(str2, i2);
        }
        sb.append((CharSequence) str, i2, length);
        return sb.toString();
    }

    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }
}
