/*
 * Holds the share parameters as plain strings: a channel, a title, a message, and thumbnail, share
 * and image URLs.
 */
package com.melnodex.tuanzhang.request;

public class JSApiSdkShareRequest {

    /**
     * No field is checked or defaulted here, so any field the caller did not set reads back as
     * null.
     */
    private String channel;
    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    private String title;
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    private String message;
    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The thumbnail, the share link and the image each have their own field, so a caller may set
     * any mix of them.
     */
    private String thumbnailURL;
    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    private String shareURL;
    public void setShareURL(String shareURL) {
        this.shareURL = shareURL;
    }

    public String getShareURL() {
        return shareURL;
    }

    private String imageURL;
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getImageURL() {
        return imageURL;
    }
}
