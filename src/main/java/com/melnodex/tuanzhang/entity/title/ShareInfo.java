package com.melnodex.tuanzhang.entity.title;

/**
 * What the page asks the title bar's native share button to share, as the page's JSON names it.
 */
public class ShareInfo {
    public String title;
    public String message;
    public String shareURL;
    public String imageURL;
    public String thumbnailURL;
}
