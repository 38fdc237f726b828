package com.melnodex.tuanzhang.request;

/**
 * launchApplication: the url whose scheme opens another app.
 */
public class JSApiLaunchApplicationRequest {

    private String url;
    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
