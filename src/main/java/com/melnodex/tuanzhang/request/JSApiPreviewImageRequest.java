package com.melnodex.tuanzhang.request;

import java.util.List;

/**
 * previewImage: the images to browse and the one shown first.
 */
public class JSApiPreviewImageRequest {

    private List<String> urls;
    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public List<String> getUrls() {
        return urls;
    }

    private String current;
    public void setCurrent(String current) {
        this.current = current;
    }

    public String getCurrent() {
        return current;
    }
}
