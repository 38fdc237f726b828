/*
 * Plain holder for a JS API request made of a boolean flag, a target PageInfo and a RightBtnInfo.
 * The flag field isToPage is exposed as isToPage() and setToPage(), and the toPageInfo field is
 * read and written through getPageInfo and setPageInfo.
 */
package com.melnodex.tuanzhang.request;

import com.melnodex.tuanzhang.base.domain.PageInfo;
import com.melnodex.tuanzhang.base.domain.RightBtnInfo;

public class JSApiSetNavigatorOrToWithRightBtnRequest {
    private boolean isToPage;
    private PageInfo toPageInfo;
    private RightBtnInfo rightBtnInfo;

    public boolean isToPage() {
        return isToPage;
    }

    public void setToPage(boolean toPage) {
        isToPage = toPage;
    }

    public PageInfo getPageInfo() {
        return toPageInfo;
    }

    public void setPageInfo(PageInfo toPageInfo) {
        this.toPageInfo = toPageInfo;
    }

    public RightBtnInfo getRightBtnInfo() {
        return rightBtnInfo;
    }

    public void setRightBtnInfo(RightBtnInfo rightBtnInfo) {
        this.rightBtnInfo = rightBtnInfo;
    }
}
