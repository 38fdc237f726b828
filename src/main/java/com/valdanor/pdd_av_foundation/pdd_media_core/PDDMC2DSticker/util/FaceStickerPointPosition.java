/*
 * Gson-mapped point with float x and y and an int index, each bound to the JSON key of the same
 * name; the part, scale and vertex classes use it.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

import com.google.gson.annotations.SerializedName;

public class FaceStickerPointPosition {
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
