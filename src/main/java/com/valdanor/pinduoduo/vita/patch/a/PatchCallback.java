/*
 * Callback pair taking a length in kilobytes for decrypt and decompress events.
 */
package com.valdanor.pinduoduo.vita.patch.a;

public interface PatchCallback {
    void onDecrypt(long lenKB);

    void onDecompress(long lenKB);
}
