/*
 * Has the same fields as FaceStickerPointPosition, float x and y plus an int index from same-named
 * keys, but it is a separate type, so the two can't be swapped for each other.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

import com.google.gson.annotations.SerializedName;

public class FaceStickerScalePointPosition {
    @SerializedName(value = "x")
    public float x;
    @SerializedName(value = "y")
    public float y;
    @SerializedName(value = "index")
    public int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
