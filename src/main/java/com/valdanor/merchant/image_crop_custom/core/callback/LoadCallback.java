package com.valdanor.merchant.image_crop_custom.core.callback;

/**
 * Result of CropImageView's load request, delivered on the main thread.
 */
public interface LoadCallback {
    void onSuccess();

    void onError(Throwable e);
}
