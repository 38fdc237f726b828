package com.valdanor.pinduoduo.upload.core;

/**
 * Receives the bytes written so far and the total of one upload request body.
 */
public interface ProgressListener {
    void onProgress(long current, long total);
}
