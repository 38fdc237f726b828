package com.melnodex.tuanzhang.base.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * The album folder that saved media go to, and the media-store updates that make them appear
 * in the gallery.
 */
public final class AlbumRefreshUtils {
    private AlbumRefreshUtils() {
    }

    /** The app's folder under the shared pictures folder, created when missing; "" on failure. */
    public static String getPhotoDir(Context context) {
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (base == null && context != null) {
            base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        if (base == null) {
            return "";
        }
        File dir = new File(base, "tuanzhang");
        if (!dir.exists() && !dir.mkdirs()) {
            return "";
        }
        return dir.getAbsolutePath();
    }

    @SuppressWarnings("deprecation")
    public static void refreshAlbumWithBroadcast(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(filePath)));
        context.sendBroadcast(intent);
    }

    public static Uri refreshAlbumWithInsertDB(Context context, String filePath) {
        return insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePath, "image/jpeg");
    }

    public static Uri refreshVideoWithInsertDB(Context context, String filePath) {
        return insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, filePath, "video/mp4");
    }

    @SuppressWarnings("deprecation")
    private static Uri insert(Context context, Uri table, String filePath, String mimeType) {
        File file = new File(filePath);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        try {
            return context.getContentResolver().insert(table, values);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
