package com.melnodex.tuanzhang.request;

/**
 * setPullDownRefresh: whether pulling down reloads the page.
 */
public class JSApiSetPullDownRefreshRequest {

    private boolean enabled;
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
