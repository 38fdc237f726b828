/*
 * Holds one media item, made of a preview URL, a source URL and a video flag, and lets it travel
 * inside a Bundle or Intent as a Parcelable. writeToParcel and the Parcel constructor form a pair:
 * they must write and read the same fields in the same order, or every later value is read into
 * the wrong field.
 */
package com.melnodex.tuanzhang.base.mediabrowser;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaData implements Parcelable {

    /**
     * Used by the Parcel framework to rebuild instances; newArray returns an array of the given
     * size whose slots are all null.
     */
    public static final Creator<MediaData> CREATOR = new Creator<MediaData>() {
        @Override
        public MediaData createFromParcel(Parcel in) {
            return new MediaData(in);
        }

        @Override
        public MediaData[] newArray(int size) {
            return new MediaData[size];
        }
    };

    private String previewUrl;
    private String sourceUrl;
    private boolean isVideo;

    public MediaData(String previewUrl, String sourceUrl, boolean isVideo) {
        this.previewUrl = previewUrl;
        this.sourceUrl = sourceUrl;
        this.isVideo = isVideo;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, first previewUrl, then
     * sourceUrl, then the flag.
     */
    protected MediaData(Parcel in) {
        previewUrl = in.readString();
        sourceUrl = in.readString();
        // The flag is stored as one byte, and any nonzero byte reads back as true, so 1 becomes
        // true and 0 becomes false.
        isVideo = in.readByte() != 0;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(previewUrl);
        dest.writeString(sourceUrl);
        dest.writeByte((byte) (isVideo ? 1 : 0));
    }
}
