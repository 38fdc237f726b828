/*
 * Plain data for one part of a face sticker, filled by Gson from JSON. Under default naming,
 * unannotated fields take the JSON key equal to their name, and gestureInfo reads the gestureData
 * key. Fields are public, so most are read directly; only partName and frameList have setters.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FaceStickerPartData {

    public String partName;
    public FaceStickerVertexPosition position;
    public FaceStickerPointPosition positionX;
    public FaceStickerScale scale;
    public FaceStickerPointPosition scaleA;
    public FaceStickerPointPosition scaleB;
    public FaceStickerPointPosition rotaCenter;
    public FaceStickerPointPosition positionX1;
    public int blendMode;
    public String framesPath;
    public int zPosition;
    public boolean triggerStop;
    public int symmetricalType;
    public int triggerType;
    public boolean hotlinkEnable;
    public float width;
    public int customForeground;
    public int positionRelationType;
    public int freezeLastPic;
    public int frameCount;
    public float height;
    public int triggerStopType;
    public int triggerLoop;
    public List<String> frameList;
    public boolean enable;
    public int positionType;
    public int triggerDelay;
    public List<FaceStickerPointPosition> rotateCenter;
    //手势信息
    @SerializedName(value = "gestureData")
    public GestureInfo gestureInfo;

    public String getPartName() {
        return partName;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }

    /**
     * Stores the given list reference without copying it, so later changes the caller makes to
     * that list show through here.
     */
    public void setFrameList(List<String> frameList) {
        this.frameList = frameList;
    }
}
