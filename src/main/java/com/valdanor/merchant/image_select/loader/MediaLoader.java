package com.valdanor.merchant.image_select.loader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.valdanor.merchant.image_select.media.Album;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the device's images and videos from MediaStore off the main thread and hands the cursors
 * back on the main thread: load() gives the album list (all media first, then one row per
 * bucket), loadAlbum() the media of one album, newest first.
 */
public class MediaLoader {
    private static final String[] MEDIA_COLUMNS = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.Video.VideoColumns.ORIENTATION,
            Album.COLUMN_ID,
            Album.COLUMN_NAME};
    private static final String MEDIA_SELECTION = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") AND " + MediaStore.Files.FileColumns.SIZE + ">0";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private MediaLoaderCallbacks callbacks;
    private Album album;

    public void init(Context context, MediaLoaderCallbacks callbacks) {
        this.context = context.getApplicationContext();
        this.callbacks = callbacks;
    }

    public void load() {
        executor.execute(() -> deliver(queryAlbums(), true));
    }

    public void reload() {
        load();
    }

    public void loadAlbum(Album album) {
        this.album = album;
        executor.execute(() -> deliver(queryMedia(album), false));
    }

    public void reload(Album album) {
        loadAlbum(album == null ? this.album : album);
    }

    public void destroy() {
        callbacks = null;
        executor.shutdownNow();
    }

    private void deliver(Cursor cursor, boolean albums) {
        mainHandler.post(() -> {
            MediaLoaderCallbacks target = callbacks;
            if (target == null) {
                cursor.close();
            } else if (albums) {
                target.onAlbumLoaded(cursor);
            } else {
                target.onMediaLoaded(cursor);
            }
        });
    }

    private Cursor queryMedia(Album album) {
        String selection = MEDIA_SELECTION;
        String[] args = null;
        if (album != null && !Album.ALL.equals(album.getId())) {
            selection += " AND " + Album.COLUMN_ID + "=?";
            args = new String[]{album.getId()};
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), MEDIA_COLUMNS,
                    selection, args, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        } catch (RuntimeException ignored) {
            // no media provider: an empty album
        }
        return cursor != null ? cursor : new MatrixCursor(MEDIA_COLUMNS);
    }

    private Cursor queryAlbums() {
        String[] columns = {Album.COLUMN_ID, Album.COLUMN_NAME, Album.COLUMN_COVER, Album.COLUMN_COUNT};
        MatrixCursor albums = new MatrixCursor(columns);
        Map<String, Object[]> buckets = new LinkedHashMap<>();
        long total = 0;
        String allCover = null;
        try (Cursor media = queryMedia(null)) {
            while (media.moveToNext()) {
                String bucket = media.getString(media.getColumnIndex(Album.COLUMN_ID));
                String mime = media.getString(media.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                long id = media.getLong(media.getColumnIndex(MediaStore.Files.FileColumns._ID));
                Uri base = mime != null && mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String cover = ContentUris.withAppendedId(base, id).toString();
                if (allCover == null) {
                    allCover = cover;
                }
                total++;
                Object[] row = buckets.get(bucket);
                if (row == null) {
                    row = new Object[]{bucket, media.getString(media.getColumnIndex(Album.COLUMN_NAME)), cover, 0L};
                    buckets.put(bucket, row);
                }
                row[3] = (Long) row[3] + 1;
            }
        }
        albums.addRow(new Object[]{Album.ALL, null, allCover, total});
        for (Object[] row : buckets.values()) {
            albums.addRow(row);
        }
        return albums;
    }
}
