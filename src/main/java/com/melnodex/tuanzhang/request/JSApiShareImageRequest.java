package com.melnodex.tuanzhang.request;

import java.util.List;

/**
 * shareImage: the text and images offered in the share dialog.
 */
public class JSApiShareImageRequest {

    private String sharedText;
    public void setSharedText(String sharedText) {
        this.sharedText = sharedText;
    }

    public String getSharedText() {
        return sharedText;
    }

    private List<String> urls;
    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public List<String> getUrls() {
        return urls;
    }
}
