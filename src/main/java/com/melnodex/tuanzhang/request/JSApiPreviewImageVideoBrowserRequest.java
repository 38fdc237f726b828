/*
 * Holds the url of the item to show first and the list of media items to browse.
 */
package com.melnodex.tuanzhang.request;

import com.melnodex.tuanzhang.base.mediabrowser.MediaData;

import java.util.List;

public class JSApiPreviewImageVideoBrowserRequest {

    /**
     * 请求jsapi格式
     * {
     * "currentSourceUrl": "...",
     * "dataSources": [ ... ]
     * }
     */

    private String currentSourceUrl;
    private List<MediaData> dataSources;

    public String getCurrentSourceUrl() {
        return currentSourceUrl;
    }

    public void setCurrentSourceUrl(String currentSourceUrl) {
        this.currentSourceUrl = currentSourceUrl;
    }

    public List<MediaData> getDataSources() {
        return dataSources;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show through this
     * object.
     */
    public void setDataSources(List<MediaData> dataSources) {
        this.dataSources = dataSources;
    }

}
