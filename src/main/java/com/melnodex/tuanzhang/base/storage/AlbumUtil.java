package com.melnodex.tuanzhang.base.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.valdanor.logger.Logger2;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves an image into the app's album folder and registers it with the media store, so galleries
 * show it.
 */
public final class AlbumUtil {
    private AlbumUtil() {
    }

    /** Writes the bitmap as name.jpg; the media store's uri of the saved image, or null. */
    public static Uri savePosterToAlbum(Context context, Bitmap bitmap, String name, String description) {
        File file = new File(AlbumRefreshUtils.getPhotoDir(context), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            Logger2.error("AlbumUtil", e);
            return null;
        }
        return AlbumRefreshUtils.refreshAlbumWithInsertDB(context, file.getAbsolutePath());
    }
}
