package com.valdanor.pinduoduo.logging;

/**
 * Writes one log line at an android.util.Log priority; format and args as String.format takes them.
 */
public interface Printer {
    void print(int priority, String tag, String format, Object... args);
}
