package com.valdanor.almighty.service.ai.data;

/**
 * A YUV frame with the rectangle native code crops from it before inference.
 */
public class YuvCropData extends FlaggedBufferTensor {
    protected int cropX;
    protected int cropY;
    protected int cropWidth;
    protected int cropHeight;
    protected boolean cropEnabled;

    public YuvCropData(byte[] data, int[] shape, int type, int format, boolean quantized, boolean normalized,
                       int cropX, int cropY, int cropWidth, int cropHeight, boolean cropEnabled) {
        super(data, shape, type, format, quantized, normalized);
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.cropEnabled = cropEnabled;
    }

    protected YuvCropData() {
        super(new byte[0], null, 0, 0, false, false);
    }

    public int getCropX() {
        return cropX;
    }

    public int getCropY() {
        return cropY;
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public int getCropHeight() {
        return cropHeight;
    }

    public boolean isCropEnabled() {
        return cropEnabled;
    }
}
