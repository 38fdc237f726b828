/*
 * Receives a BitmapSaveTask outcome: a file path, or a bare failure.
 */
package com.valdanor.pdd_av_foundation.androidcamera.capture;

public interface SaveCallback {
    void onSaveError(String filePath);

    void onSaveFailed();
}
