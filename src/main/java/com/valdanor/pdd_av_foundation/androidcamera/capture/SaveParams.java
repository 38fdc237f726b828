/*
 * Read-only description of a save request: encoder code for BitmapUtils.getCompressFormat, output
 * path, optional target size, and a rotation value that BitmapUtils passes to fitBitmap as its
 * mode.
 */
package com.valdanor.pdd_av_foundation.androidcamera.capture;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;

public class SaveParams {

    private int format;

    private String path;

    private Resolution size;

    private int rotation;

    public int getFormat() {
        return format;
    }

    public String getPath() {
        return path;
    }

    public Resolution getSize() {
        return size;
    }

    public int getRotation() {
        return rotation;
    }


}
