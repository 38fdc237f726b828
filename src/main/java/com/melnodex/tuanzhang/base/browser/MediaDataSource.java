/*
 * Parcelable pair of preview and source URLs plus a video flag. Its only constructor reads from a
 * Parcel, so instances come from CREATOR or a subclass.
 */
package com.melnodex.tuanzhang.base.browser;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaDataSource implements Parcelable {
    private String previewUrl;
    private String sourceUrl;
    private boolean isVideo;

    /**
     * Reads fields in the order writeToParcel writes them; changing either order corrupts the
     * fields that follow.
     */
    protected MediaDataSource(Parcel in) {
        previewUrl = in.readString();
        sourceUrl = in.readString();
        // The flag travels as one byte, 1 or 0, and any nonzero byte reads back as true.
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
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(previewUrl);
        dest.writeString(sourceUrl);
        dest.writeByte((byte) (isVideo ? 1 : 0));
    }

    public static final Creator<MediaDataSource> CREATOR = new Creator<MediaDataSource>() {
        @Override
        public MediaDataSource createFromParcel(Parcel in) {
            return new MediaDataSource(in);
        }

        @Override
        public MediaDataSource[] newArray(int size) {
            return new MediaDataSource[size];
        }
    };
}
