/*
 * Callback that receives one string result through onResult.
 */
package com.melnodex.tuanzhang.app;

public interface StringCallback {
    void onResult(String value);
}
