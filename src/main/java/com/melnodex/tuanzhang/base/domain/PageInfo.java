package com.melnodex.tuanzhang.base.domain;

/**
 * The page a JS call asks to open: its url and title.
 */
public class PageInfo {
    private String url;
    private String title;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
