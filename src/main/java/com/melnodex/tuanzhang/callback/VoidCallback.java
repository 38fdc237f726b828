/*
 * Single-method callback that signals some work finished, passing no value.
 */
package com.melnodex.tuanzhang.callback;

public interface VoidCallback {
    void onComplete();
}
