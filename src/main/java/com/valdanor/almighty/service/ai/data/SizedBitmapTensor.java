package com.valdanor.almighty.service.ai.data;

/**
 * Bitmap tensor with protected width and height fields and getters for them.
 */
public class SizedBitmapTensor extends BitmapTensor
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
