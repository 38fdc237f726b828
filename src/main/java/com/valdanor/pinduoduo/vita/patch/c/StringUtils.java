package com.valdanor.pinduoduo.vita.patch.c;

/**
 * Null-tolerant string helpers. contentEquals compares any two CharSequences by their characters:
 * it uses String.equals when both are Strings and a char-by-char loop otherwise. isEmpty treats
 * null and zero length alike.
 */
public class StringUtils {

    public static boolean contentEquals(CharSequence str1, CharSequence str2) {
        // The same reference, including both null, counts as equal before any null check.
        if (str1 == str2) {
            return true;
        }
        if (str1 == null || str2 == null) {
            return false;
        }
        int length = str1.length();
        if (length != str2.length()) {
            return false;
        }
        if (str1 instanceof String && str2 instanceof String) {
            return str1.equals(str2);
        } else {
            for (int i = 0; i < length; i++) {
                if (str1.charAt(i) != str2.charAt(i)) {
                    return false;
                }
            }
            return true;
        }
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
