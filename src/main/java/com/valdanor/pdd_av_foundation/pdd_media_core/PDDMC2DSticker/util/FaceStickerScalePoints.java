/*
 * Holds two point lists read from the JSON arrays pointA and pointB; Gson leaves either list null
 * when its key is absent.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FaceStickerScalePoints {
    @SerializedName(value = "pointA")
    public List<FaceStickerPointPosition> pointA;
    @SerializedName(value = "pointB")
    public List<FaceStickerPointPosition> pointB;
}
