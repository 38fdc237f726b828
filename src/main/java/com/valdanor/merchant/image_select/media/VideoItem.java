/*
 * Holds one video's MediaStore details. fromCursor reads the id, display name, resolution, size,
 * modification time and duration from a query row. It builds the content URI from the id under the
 * video collection, whatever the row's MIME type. All fields are public and mutable.
 */
package com.valdanor.merchant.image_select.media;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 视频信息
 */

public class VideoItem {
    public long id;
    public Uri uri;
    public String displayName;
    public String resolution;
    public long size;
    public long dateModified;
    public long duration;

    public VideoItem(long id, Uri uri, String displayName, String resolution, long size, long dateModified, long duration) {
        this.id = id;
        this.uri = uri;
        this.displayName = displayName;
        this.resolution = resolution;
        this.size = size;
        this.dateModified = dateModified;
        this.duration = duration;
    }

    /**
     * Every column read here must be in the cursor's projection, since getColumnIndex returns -1
     * for a missing column. displayName and resolution come back null when their values are NULL.
     */
    public static VideoItem fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
        String resolution = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION));
        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
        long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
        return new VideoItem(id, uri, displayName, resolution, size, dateModified, duration);


    }
}
