package com.melnodex.tuanzhang.response;

/**
 * saveImagesToAlbum and saveVideosToAlbum: result is one of the codes below.
 */
public class JSApiSaveImagesToAlbumResponse {
    public static final int SUCCESS = 0;
    public static final int SAVE_FAILED = 1;
    public static final int DOWNLOAD_FAILED = 2;
    public static final int PERMISSION_FAILED = 3;

    private int result;
    public void setResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
