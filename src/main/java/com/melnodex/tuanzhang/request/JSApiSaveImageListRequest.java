package com.melnodex.tuanzhang.request;

import java.util.List;

/**
 * saveImageList: the image urls to save to the album.
 */
public class JSApiSaveImageListRequest {

    private List<String> urls;
    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public List<String> getUrls() {
        return urls;
    }
}
