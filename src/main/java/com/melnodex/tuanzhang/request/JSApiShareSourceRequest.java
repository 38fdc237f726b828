/*
 * Holds the share style, the text to share and the list of media items to share.
 */
package com.melnodex.tuanzhang.request;

import com.melnodex.tuanzhang.base.mediabrowser.MediaData;

import java.util.List;

public class JSApiShareSourceRequest {
    public static final int TYPE_SHARE = 1;
    public static final int TYPE_DOWNLOAD = 2;

    /**
     * 请求jsapi格式
     * {
     * shareStyle: TYPE_SHARE 或 TYPE_DOWNLOAD
     * sharedText: ""  //分享的文字
     * urlSources: [ ... ]
     * }
     */
    private int shareStyle;

    /**
     * shareStyle is a primitive int, so it reads 0 when never set, which matches neither
     * TYPE_SHARE (1) nor TYPE_DOWNLOAD (2).
     */
    public int getShareStyle() {
        return shareStyle;
    }

    public void setShareStyle(int type) {
        this.shareStyle = type;
    }


    private String sharedText;

    public String getSharedText() {
        return sharedText;
    }

    public void setSharedText(String sharedText) {
        this.sharedText = sharedText;
    }

    private List<MediaData> urlSources;

    public List<MediaData> getUrlSources() {
        return urlSources;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setUrlSources(List<MediaData> sources) {
        this.urlSources = sources;
    }
}
