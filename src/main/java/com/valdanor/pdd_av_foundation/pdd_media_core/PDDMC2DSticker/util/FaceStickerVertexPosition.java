/*
 * Maps the JSON arrays positionX and positionY to two point lists; the Java field names differ
 * from the keys, which the annotations bridge.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FaceStickerVertexPosition {
    @SerializedName(value = "positionX")
    public List<FaceStickerPointPosition> positionXList;
    @SerializedName(value = "positionY")
    public List<FaceStickerPointPosition> positionYList;
}
