/*
 * Callback receiving an experiment key, its default value and the resolved value, all as strings.
 */
package com.valdanor.pinduoduo.arch.config;

public interface TripleCallback {
    void onResult(String expKey, String defaultValue, String expValue);
}
