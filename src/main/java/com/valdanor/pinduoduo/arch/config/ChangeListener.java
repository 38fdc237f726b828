/*
 * Callback that is handed one key together with its string value.
 */
package com.valdanor.pinduoduo.arch.config;

public interface ChangeListener {
    void onChanged(String key, String value);
}
