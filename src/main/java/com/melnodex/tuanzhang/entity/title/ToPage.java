package com.melnodex.tuanzhang.entity.title;

/**
 * The page setNaviOrToPageRbtn opens: its url.
 */
public class ToPage {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
