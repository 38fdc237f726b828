/*
 * Holder for one ShareInfo object, with a plain getter and setter.
 */
package com.melnodex.tuanzhang.entity.title;

public class ShareInfoWrapper {
    private ShareInfo shareInfo;

    public ShareInfo getShareInfo() {
        return shareInfo;
    }

    public void setShareInfo(ShareInfo shareInfo) {
        this.shareInfo = shareInfo;
    }
}
