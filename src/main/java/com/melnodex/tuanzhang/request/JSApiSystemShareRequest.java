package com.melnodex.tuanzhang.request;

import java.util.List;

/**
 * systemShare: type is "normal" or "gallery"; images are the urls to share.
 */
public class JSApiSystemShareRequest {

    private String type;
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    private List<String> images;
    public void setImages(List<String> images) {
        this.images = images;
    }

    public List<String> getImages() {
        return images;
    }
}
