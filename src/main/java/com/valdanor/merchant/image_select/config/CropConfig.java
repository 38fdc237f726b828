/*
 * Holds the crop limits that MediaItem.matchesCrop and isAllowedByCrop read: a four-entry bound
 * array, an aspect ratio with its text label, and a mode number that selects which bounds those
 * checks apply.
 */
package com.valdanor.merchant.image_select.config;

import java.io.Serializable;

/**
 * 裁剪配置
 */

public class CropConfig implements Serializable {
    /**
     * MediaItem reads entries 0 and 1 as the width bounds and entries 2 and 3 as the height
     * bounds. The MIN_VALUE and MAX_VALUE defaults leave both unbounded.
     */
    private int[] cropRect = new int[] { Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE };
    private float aspectRatio = 1;
    private String ratioLabel = "1:1";
    private int mode = 1;


    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int[] getCropRect() {
        return cropRect;
    }

    public void setCropRect(int[] cropRect) {
        // A null array is ignored, so the previous bounds stay in place.
        if (cropRect == null) {
            return;
        }
        this.cropRect = cropRect;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public String getRatioLabel() {
        return ratioLabel;
    }

    public void setRatioLabel(String ratioLabel) {
        this.ratioLabel = ratioLabel;
    }

}
