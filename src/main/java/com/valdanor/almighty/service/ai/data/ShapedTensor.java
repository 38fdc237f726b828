package com.valdanor.almighty.service.ai.data;

/**
 * Adds getters for protected width and height fields to YuvCropData.
 */
public class ShapedTensor extends YuvCropData
{
    protected int width;
    protected int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
