package com.valdanor.pinduoduo.basekit.util;

/**
 * Number parsing that never throws: text that is null or not a number gives the fallback.
 */
public class NumberParser {

    public static int parseInt(String text) {
        return parseIntOrDefault(text, 0);
    }

    public static int parseIntOrDefault(String text, int def) {
        try {
            return text == null ? def : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long parseLong(String text, long def) {
        try {
            return text == null ? def : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static float parseFloat(String text, float def) {
        try {
            return text == null ? def : Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
