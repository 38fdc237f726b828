package com.valdanor.merchant.image_select.media;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.merchant.image_editor.ImageEditorResources;

/**
 * One album of the picker: a media bucket, or the album of all media (id ALL), as a row of the
 * album cursor that MediaLoader builds.
 */
public class Album implements Parcelable {
    public static final String ALL = "-1";
    public static final String COLUMN_ID = "bucket_id";
    public static final String COLUMN_NAME = "bucket_display_name";
    public static final String COLUMN_COVER = "cover_uri";
    public static final String COLUMN_COUNT = "count";

    private final String id;
    private final String coverUri;
    private final String displayName;
    private final long count;

    public Album(String id, String coverUri, String displayName, long count) {
        this.id = id;
        this.coverUri = coverUri;
        this.displayName = displayName;
        this.count = count;
    }

    private Album(Parcel source) {
        this(source.readString(), source.readString(), source.readString(), source.readLong());
    }

    public static Album fromCursor(Cursor cursor) {
        return new Album(cursor.getString(cursor.getColumnIndex(COLUMN_ID)),
                cursor.getString(cursor.getColumnIndex(COLUMN_COVER)),
                cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
                cursor.getLong(cursor.getColumnIndex(COLUMN_COUNT)));
    }

    public String getId() {
        return id;
    }

    public String getCoverUri() {
        return coverUri;
    }

    public long getCount() {
        return count;
    }

    /** The all-media album is shown under a fixed name. */
    public String getDisplayName(Context context) {
        return isHidden() ? context.getString(ImageEditorResources.Strings.albumAll) : displayName;
    }

    /** The all-media album, whose grid is left out while it is empty. */
    public boolean isHidden() {
        return ALL.equals(id);
    }

    public boolean isEmpty() {
        return count == 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(coverUri);
        dest.writeString(displayName);
        dest.writeLong(count);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel source) {
            return new Album(source);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
