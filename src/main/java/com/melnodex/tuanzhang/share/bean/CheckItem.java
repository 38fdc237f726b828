package com.melnodex.tuanzhang.share.bean;

/**
 * One image or video in the share list; type 0 is an image, 1 a video.
 */
public class CheckItem {

    private String imageUrl;

    private String videoUrl;

    private int type;

    private int source;

    private boolean checked;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isVideo() {
        return type == 1;
    }

    public void changeChecked() {
        checked = !checked;
    }
}
