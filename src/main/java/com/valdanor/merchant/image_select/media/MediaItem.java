/*
 * Describes one MediaStore file for the picker. fromCursor reads the id, MIME type, size,
 * dimensions and orientation from a query row. The constructor then builds a content URI from the
 * id under the image or video collection chosen by MIME type, or otherwise under
 * SensitiveApiGuard.getContentUri. The item is Parcelable and writes and reads all nine fields in
 * one fixed order. matchesCrop and isAllowedByCrop test the stored width and height against a
 * CropConfig. Equality uses only the id, MIME type, URI and size.
 */
package com.valdanor.merchant.image_select.media;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.valdanor.merchant.image_select.config.CropConfig;
import com.valdanor.merchant.image_select.util.MimeTypes;
import xmg.mobilebase.privacy.SensitiveApiGuard;

/**
 * 资源定义
 */

public class MediaItem implements Parcelable {
    /**
     * id is the MediaStore row id and the only final field. Every other field is public and
     * mutable.
     */
    public final long id;
    public String mimeType;
    public Uri uri;
    public long size;
    public int orientation;
    /**
     * originalUri and cropStatus are not read from the cursor, so they start as null and 0.
     */
    public Uri originalUri;
    public int cropStatus;
    public int width;
    public int height;

    /**
     * Width and height arrive from the cursor as long and are narrowed to int. mimeType is
     * assigned before the isImage/isVideo branch because that branch reads it.
     */
    private MediaItem(long id,
                      String mimeType,
                      long size,
                      long width,
                      long height,
                      String orientationStr
    ) {
        this.id = id;
        this.mimeType = mimeType;
        Uri contentUri;
        if (isImage()) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (isVideo()) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            contentUri = SensitiveApiGuard.getContentUri("external");
        }
        this.uri = ContentUris.withAppendedId(contentUri, id);
        this.size = size;
        this.orientation = parseOrientation(orientationStr);
        this.width = (int) width;
        this.height = (int) height;
    }

    private int parseOrientation(String orientation) {
        // A null or empty orientation maps to 0. Any other text that is not an integer makes
        // parseInt throw NumberFormatException.
        if (TextUtils.isEmpty(orientation)) {
            return 0;
        }
        return Integer.parseInt(orientation);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one method means
     * changing the other.
     */
    private MediaItem(Parcel source) {
        id = source.readLong();
        mimeType = source.readString();
        uri = source.readParcelable(Uri.class.getClassLoader());
        size = source.readLong();
        orientation = source.readInt();
        originalUri = source.readParcelable(Uri.class.getClassLoader());
        cropStatus = source.readInt();
        width = source.readInt();
        height = source.readInt();
    }

    public static MediaItem fromCursor(Cursor cursor) {
        // getColumnIndex returns -1 for a column that is not in the result, so the query's
        // projection must include every column read here.
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
        String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));

        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));

        long width = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH));
        long height = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT));
        // getString returns null for a NULL orientation value, and parseOrientation turns that
        // into 0.
        String orientation = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.ORIENTATION));
        return new MediaItem(id, mimeType, size, width, height, orientation);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(mimeType);
        dest.writeParcelable(uri, 0);
        dest.writeLong(size);
        dest.writeInt(orientation);
        // originalUri may still be null here, and writeParcelable stores a null marker for it.
        dest.writeParcelable(originalUri, 0);
        dest.writeInt(cropStatus);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<MediaItem> CREATOR =
            new Parcelable.Creator<MediaItem>() {

                @Override
                public MediaItem createFromParcel(Parcel source) {
                    return new MediaItem(source);
                }

                @Override
                public MediaItem[] newArray(int size) {
                    return new MediaItem[size];
                }

            };

    public Uri getUri() {
        return uri;
    }

    public boolean isImage() {
        return MimeTypes.isImage(mimeType);
    }

    public boolean isGif() {
        return MimeTypes.isGif(mimeType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isVideo() {
        return MimeTypes.isVideo(mimeType);
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Records the URI only while cropStatus is 0. Once a non-zero status is set, the value stored
     * before then is kept.
     */
    public void setOriginalUri(Uri uri) {
        if (cropStatus != 0) {
            return;
        }
        originalUri = uri;
    }

    public void setCropStatus(int status) {
        this.cropStatus = status;
    }

    /**
     * Checks that the item is large enough for the crop. In mode 2 the width must be at least
     * cropRect[0] and the height at least cropRect[2]. In mode 1 the width must be at least
     * cropRect[0], and cropRect[0] divided by aspectRatio, truncated to int, must fit in the
     * height. For example, a minimum of 300 at ratio 1.5 needs a height of at least 200. Any other
     * mode always matches.
     */
    public boolean matchesCrop(CropConfig config) {
        int[] cropRect = config.getCropRect();
        float aspectRatio = config.getAspectRatio();
        int mode = config.getMode();
        boolean matched = true;
        final int width = this.width;
        final int height = this.height;
        if (mode == 2) {
            matched = width >= cropRect[0] && height >= cropRect[2];
        } else if (mode == 1) {
            matched = width >= cropRect[0] && ((int) (cropRect[0] / aspectRatio) <= height);
        }
        return matched;
    }

    /**
     * Returns true when the item falls outside the crop's size window and false when it is inside.
     * For example, in mode 2 with widths 100–200 and heights 50–80, the bounds widen to 99–201 and
     * 49–81. A 150×60 item then gives false and a 150×90 item gives true.
     */
    public boolean isAllowedByCrop(CropConfig config) {
        int[] cropRect = config.getCropRect();
        float aspectRatio = config.getAspectRatio();
        int mode = config.getMode();
        final int width = this.width;
        final int height = this.height;
        boolean allowed = true;
        // Skipping the -1 and +1 on the sentinel values keeps Integer.MIN_VALUE - 1 and
        // Integer.MAX_VALUE + 1 from wrapping around.
        final int min = cropRect[0] == Integer.MIN_VALUE ? Integer.MIN_VALUE : cropRect[0] - 1;
        final int minHeight = cropRect[2] == Integer.MIN_VALUE ? Integer.MIN_VALUE : cropRect[2] - 1;
        final int max = cropRect[1] == Integer.MAX_VALUE ? Integer.MAX_VALUE : cropRect[1] + 1;
        final int maxHeight = cropRect[3] == Integer.MAX_VALUE ? Integer.MAX_VALUE : cropRect[3] + 1;
        if (mode == 2) {
            allowed = !(width >= min && width <= max && height >= minHeight && height <= maxHeight);
        } else {
            // width / aspectRatio is a float, so the test holds only on an exact match. At ratio
            // 1.5, a width of 300 gives 200.0, but a width of 301 gives about 200.67, which no int
            // height equals.
            allowed = !(width >= min && width <= max && height == width / aspectRatio);
        }
        return allowed;
    }

    /**
     * Compares id, mimeType, uri and size, and treats two null MIME types or two null URIs as
     * equal. Orientation, dimensions, crop status and originalUri are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaItem)) {
            return false;
        }

        MediaItem other = (MediaItem) o;
        return id == other.id
                && ((mimeType != null && mimeType.equals(other.mimeType))
                || (mimeType == null && other.mimeType == null))
                && ((uri != null && uri.equals(other.uri))
                || (uri == null && other.uri == null))
                && size == other.size;
    }

    /**
     * Combines the same four fields as equals with the 31-multiplier pattern. A null mimeType is
     * left out of the hash.
     */
    @Override
    public int hashCode() {
        int result = 1;

        result = 31 * result + (Long.valueOf(id).hashCode());
        if (mimeType != null) {
            result = 31 * result + mimeType.hashCode();
        }
        result = 31 * result + uri.hashCode();
        result = 31 * result + (Long.valueOf(size).hashCode());
        return result;
    }
}
