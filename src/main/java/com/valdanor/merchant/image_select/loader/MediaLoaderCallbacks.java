package com.valdanor.merchant.image_select.loader;

import android.database.Cursor;

/**
 * Results of a MediaLoader: the album list, or one album's media.
 */
public interface MediaLoaderCallbacks {
    default void onAlbumLoaded(Cursor cursor) {
    }

    default void onMediaLoaded(Cursor cursor) {
    }

    default void onLoaderReset() {
    }
}
