package com.melnodex.tuanzhang.request;

/**
 * setNavigationBar: hidden and title stay null when the page leaves them out.
 */
public class JSApiSetNavigationBarRequest {

    private Boolean hidden;
    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Boolean getHidden() {
        return hidden;
    }

    private String title;
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
