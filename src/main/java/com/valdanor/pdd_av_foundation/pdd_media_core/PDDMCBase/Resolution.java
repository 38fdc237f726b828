/*
 * Mutable width-height pair with value equality, built from either camera API size type and
 * ordered by pixel area.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

import android.hardware.Camera;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

public class Resolution implements Comparable {

    private int width;
    private int height;

    @Override
    public int compareTo(Object o) {
        // Casts without checking, so comparing with a non-Resolution throws ClassCastException;
        // ordering is by area only, so 1280x720 and 720x1280 compare as 0 while equals returns
        // false.
        return compareArea((Resolution) o);
    }

    public Resolution(int w,int h){
        width = w;
        height = h;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Changing the size changes hashCode, so do not call this on an instance held in a hash-based
     * collection.
     */
    public void setSize(int w,int h){
        width = w;
        height = h;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof Resolution) {
            return width == ((Resolution) o).width && height == ((Resolution) o).height;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Rotates width by 16 bits and XORs in height; for 1920x1080 that is 125829120 ^ 1080 =
        // 125830200.
        return height ^ ((width << 16) | (width >>> 16));
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    public int compareArea(Resolution o) {
        // Positive when this area is larger: 1280x720 against 640x480 gives 921600 - 307200 =
        // 614400; the arithmetic is int, so very large dimensions can overflow.
        return width * height - o.width * o.height;
    }

    public static Resolution fromCameraSize(Camera.Size size) {
        return new Resolution(size.width, size.height);
    }

    public static Resolution fromCameraSize(Size size) {
        return new Resolution(size.getWidth(), size.getHeight());
    }

    public static List<Resolution> fromSizes(Size[] sizes) {
        List<Resolution> list = new ArrayList<>();
        // A null array yields an empty list rather than null; fromCameraSizes below does the same.
        if (sizes == null) {
            return list;
        }

        for (Size size : sizes) {
            list.add(fromCameraSize(size));
        }
        return list;
    }

    public static List<Resolution> fromCameraSizes(List<Camera.Size> sizes) {
        List<Resolution> list = new ArrayList<>();
        if (sizes == null) {
            return list;
        }

        for (Camera.Size size : sizes) {
            list.add(fromCameraSize(size));
        }
        return list;
    }

}
