/*
 * Response holder with one nullable Boolean, guideFinished, which stays null until
 * setGuideFinished is called.
 */
package com.melnodex.tuanzhang.response;

public class JSApiShareGoodsResponse {
    /**
     * 是否完成引导
     */
    private Boolean guideFinished;

    public void setGuideFinished(Boolean guideFinished) {
        this.guideFinished = guideFinished;
    }

    public Boolean getGuideFinished() {
        return guideFinished;
    }
}
