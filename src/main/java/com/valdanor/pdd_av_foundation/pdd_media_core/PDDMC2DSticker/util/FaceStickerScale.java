/*
 * Groups the point sets read from the JSON keys scaleX and scaleY, one FaceStickerScalePoints per
 * axis.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

import com.google.gson.annotations.SerializedName;

public class FaceStickerScale {
    @SerializedName(value = "scaleX")
    public FaceStickerScalePoints scaleX;
    @SerializedName(value = "scaleY")
    public FaceStickerScalePoints scaleY;
}
