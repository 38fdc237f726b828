package com.melnodex.tuanzhang.request;

import java.util.List;

/**
 * saveImagesToAlbum: the image urls to save to the album.
 */
public class JSApiSaveImagesToAlbumRequest {

    private List<String> imageUrls;
    public void setImageUrls(List<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }
}
