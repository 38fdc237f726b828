package com.melnodex.tuanzhang.response;

/**
 * notifyOnPageShow: the id of the page that became visible.
 */
public class JSApiNotifyOnPageShowResponse {

    private String pageId;
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }
}
