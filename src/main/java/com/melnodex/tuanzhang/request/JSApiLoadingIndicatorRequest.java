/*
 * Holds one Boolean show flag, null when not set and distinct from false.
 */
package com.melnodex.tuanzhang.request;

public class JSApiLoadingIndicatorRequest {
    private Boolean show;

    public void setShow(Boolean show) {
        this.show = show;
    }

    public Boolean getShow() {
        return show;
    }
}
