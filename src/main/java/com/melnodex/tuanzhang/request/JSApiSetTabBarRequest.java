/*
 * Holds a single Boolean hidden flag, which stays null when the request omits it.
 */
package com.melnodex.tuanzhang.request;

public class JSApiSetTabBarRequest {

    /**
     * 隐藏/显示TabBar jsapi格式
     * {
     * "hidden": {true | false}
     * }
     */

    private Boolean hidden;

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Boolean getHidden() {
        return hidden;
    }
}
