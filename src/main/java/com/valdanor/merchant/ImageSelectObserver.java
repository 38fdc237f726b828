/*
 * Callbacks ImageSelectManager sends on selection changes, item updates, original-flag toggles and
 * viewed-Uri changes.
 */
package com.valdanor.merchant;

import android.net.Uri;

import com.valdanor.merchant.image_select.media.MediaItem;

public interface ImageSelectObserver {
    void onItemSelectionChanged(MediaItem item);

    void onOriginalChanged(boolean isOriginal);

    void onItemUpdated(MediaItem item);

    void onUriChanged(Uri uri);
}
