/*
 * Gesture-follow settings read from the JSON keys that match the field names; when a key is
 * absent, Gson leaves the boolean false and the floats 0, so following stays off unless the JSON
 * turns it on.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMC2DSticker.util;

import com.google.gson.annotations.SerializedName;

public class GestureInfo {
    @SerializedName(value = "openGestureFollow")
    public boolean openGestureFollow;//开启手势跟随
    @SerializedName(value = "stickerWidthScale")
    public float stickerWidthScale; //贴纸宽占手势宽的部分比
    @SerializedName(value = "gestureXOffset")
    public float gestureXOffset; //贴纸的屏幕对齐点在手势图上的X坐标位置,以手势包围盒的比例为坐标单位
    @SerializedName(value = "gestureYOffset")
    public float gestureYOffset; //贴纸的屏幕对齐点在手势图上的Y坐标位置,以手势包围盒的比例为坐标单位
}
