/*
 * Holds a page title, an isToPage flag, a ToPage target, and right-button info kept as an untyped
 * Gson element.
 */
package com.melnodex.tuanzhang.request;

import com.melnodex.tuanzhang.entity.title.ToPage;
import com.google.gson.JsonElement;

public class JSApiSetNaviOrToPageRbtnRequest {

    private boolean isToPage;
    private String pageTitle;
    private JsonElement rightBtnInfo;
    private ToPage toPage;

    public boolean isToPage() {
        return isToPage;
    }

    /**
     * There are two setToPage overloads: a boolean argument sets the flag, while a ToPage or a
     * null sets the target, since null cannot convert to boolean.
     */
    public void setToPage(boolean toPage) {
        isToPage = toPage;
    }

    public ToPage getToPage() {
        return toPage;
    }

    public void setToPage(ToPage mToPage) {
        this.toPage = mToPage;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public JsonElement getRightBtnInfo() {
        return rightBtnInfo;
    }

    public void setRightBtnInfo(JsonElement rightBtnInfo) {
        this.rightBtnInfo = rightBtnInfo;
    }


}
