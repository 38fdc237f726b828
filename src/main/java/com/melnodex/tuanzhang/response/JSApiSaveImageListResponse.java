/*
 * Reports an image-list save outcome as one boxed Long status matching the STATUS_ constants.
 */
package com.melnodex.tuanzhang.response;

public class JSApiSaveImageListResponse {
    public static final long STATUS_NO_PERMISSION = 1;
    public static final long STATUS_SAVE_FAILED = 2;
    public static final long STATUS_SAVE_SUCCESS = 3;


    /**
     * Package-private, and any Long or null can be stored.
     */
    Long saveStatus;

    public void setSaveStatus(Long saveStatus) {
        this.saveStatus = saveStatus;
    }

    public Long getSaveStatus() {
        return saveStatus;
    }
}
