package com.valdanor.merchant.image_crop_custom.core.callback;

/**
 * Result of CropImageView's crop request, delivered on the main thread.
 */
public interface CropCallback {
    void onSuccess(android.graphics.Bitmap cropped);

    void onError(Throwable e);
}
