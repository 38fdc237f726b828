/*
 * Single-method callback that hands one String result back to its caller.
 */
package com.melnodex.tuanzhang.callback;

public interface StringCallback {
    void onResult(String value);
}
