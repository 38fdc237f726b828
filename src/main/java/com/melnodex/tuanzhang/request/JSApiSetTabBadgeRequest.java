/*
 * Holds whether to show a tab badge and its count, both boxed and null when unset.
 */
package com.melnodex.tuanzhang.request;

public class JSApiSetTabBadgeRequest {
    private Boolean show;

    public void setShow(Boolean show) {
        this.show = show;
    }

    public Boolean getShow() {
        return show;
    }

    private Long count;

    public void setCount(Long count) {
        this.count = count;
    }

    public Long getCount() {
        return count;
    }
}
