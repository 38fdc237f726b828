package com.valdanor.almighty.service.ai.data;

/**
 * Flagged buffer tensor with protected width and height fields and getters.
 */
public class SizedFlaggedTensor extends FlaggedBufferTensor
{
    protected int width;
    protected int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    protected SizedFlaggedTensor() {
        super(null, null, 0, 0, false, false);
    }
}
