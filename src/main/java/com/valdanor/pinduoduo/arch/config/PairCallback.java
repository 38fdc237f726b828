/*
 * Callback that receives one result as a key and its string value.
 */
package com.valdanor.pinduoduo.arch.config;

public interface PairCallback {
    void onResult(String key, String value);
}
