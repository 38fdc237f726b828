package com.valdanor.merchant.image_crop_custom.core.callback;

/**
 * Result of CropImageView's save request, delivered on the main thread.
 */
public interface SaveCallback {
    void onSuccess(android.net.Uri outputUri);

    void onError(Throwable e);
}
