/*
 * Carries one camera frame as raw bytes, plus the format, width, height, rotation and mirror flag
 * needed to interpret those bytes.
 */
package com.valdanor.almighty.bean;

import java.util.Arrays;

public class LiveFaceData {
    /**
     * The constructor stores the caller's array reference, so later writes to that array change
     * this frame's bytes.
     */
    protected byte[] image;
    protected ImageFormat type;
    protected int width;
    protected int height;
    protected int rotation;
    protected boolean mirror;

    /**
     * Leaves image and type null, width, height and rotation 0, and mirror false.
     */
    public LiveFaceData() {
    }

    public LiveFaceData(byte[] image, ImageFormat type, int width, int height, int rotation, boolean mirror) {
        this.image = image;
        this.type = type;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.mirror = mirror;
    }

    public byte[] getImage() {
        return image;
    }

    public ImageFormat getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isMirror() {
        return mirror;
    }

    @Override
    public String toString() {
        // Arrays.toString prints every byte, so the string grows with the length of the image
        // array.
        return "LiveFaceData{" +
                "image=" + Arrays.toString(image) +
                ", type=" + type +
                ", width=" + width +
                ", height=" + height +
                ", rotation=" + rotation +
                ", mirror=" + mirror +
                '}';
    }
}
