/*
 * Mutable holder for share content, passed to the IShareService share methods: title, description,
 * thumbnail and full-size bitmaps, a web page URL, mini program user name and path, and a copy
 * link. Fields stay null until set, and the setters store values without checks.
 */
package com.melnodex.tuanzhang.share_api;

import android.graphics.Bitmap;

public class ShareBean {
    private String title;
    private String desc;
    /**
     * Both bitmaps are held by reference; the bean neither copies nor recycles them, so their
     * owner must keep them valid while a share uses the bean.
     */
    private Bitmap thumb;
    private String webPageUrl;
    private Bitmap image;
    private String videoUrl;
    private String miniProUserName;
    private String miniProPath;
    private String copyLink;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Bitmap getThumb() {
        return thumb;
    }

    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }

    public String getWebPageUrl() {
        return webPageUrl;
    }

    public void setWebPageUrl(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getMiniProUserName() {
        return miniProUserName;
    }

    public void setMiniProUserName(String miniProUserName) {
        this.miniProUserName = miniProUserName;
    }

    public String getMiniProPath() {
        return miniProPath;
    }

    public void setMiniProPath(String miniProPath) {
        this.miniProPath = miniProPath;
    }

    public String getCopyLink() {
        return copyLink;
    }

    public void setCopyLink(String copyLink) {
        this.copyLink = copyLink;
    }

    @Override
    public String toString() {
        return "ShareBean{" +
                "title='" + title + '\'' +
                ", desc='" + desc + '\'' +
                ", thumb=" + thumb +
                ", webPageUrl='" + webPageUrl + '\'' +
                ", image=" + image +
                ", videoUrl='" + videoUrl + '\'' +
                ", miniProUserName='" + miniProUserName + '\'' +
                ", miniProPath='" + miniProPath + '\'' +
                ", copyLink='" + copyLink + '\'' +
                '}';
    }
}
