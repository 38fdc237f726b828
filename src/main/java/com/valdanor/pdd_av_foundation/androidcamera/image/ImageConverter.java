/*
 * Holds one YUV frame copied out of an android.media.Image and hands it out in the interleaved VU
 * layout, pixelFormat 1. initFromImage only sizes the buffer from the image's width and height, as
 * a pooled, direct or heap buffer; subclasses fill it and set pixelFormat. getFrameBuffer and
 * getFrameBytes convert a planar or UV-interleaved frame to VU on first use. They write the result
 * back and set pixelFormat to 1, so later calls skip the conversion.
 */
package com.valdanor.pdd_av_foundation.androidcamera.image;

import android.graphics.ImageFormat;
import android.media.Image;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;

import java.nio.ByteBuffer;

public class ImageConverter {
    protected ByteBuffer buffer;
    protected int chromaLayout = 0;
    protected int height;
    // Chroma layout of the buffer: 1 interleaved VU, 2 planar U then V, 3 interleaved UV
    protected int pixelFormat;
    protected int pixelLayout;
    /**
     * When false, initFromImage uses a heap buffer and ignores usePool; the base constructor sets
     * it true.
     */
    protected boolean pooled;
    /**
     * Starts at 0 and changes only when a buffer is obtained from ByteBufferPool, taking that
     * buffer's hash.
     */
    protected Integer poolHandle;
    protected int width;

    public int getPixelFormat() {
        return this.pixelFormat;
    }

    public ImageConverter() {
        this.pixelLayout = 0;
        this.pooled = true;
        this.poolHandle = 0;
        this.pixelFormat = 1;
    }

    public Integer getPoolHandle() {
        return this.poolHandle;
    }

    public ByteBuffer getFrameBuffer() {
        this.buffer.rewind();
        if (getPixelFormat() == 1) {
            // Already VU: the stored buffer itself is returned, so the caller shares it with this
            // converter.
            return this.buffer;
        }
        byte[] data = new byte[this.buffer.capacity()];
        this.buffer.get(data);
        this.buffer.rewind();
        ByteBuffer converted = ByteBuffer.allocateDirect(this.buffer.capacity());
        if (getPixelFormat() == 2) {
            data = planarToSemiPlanar(data, getWidth(), getHeight());
        } else {
            data = swapChromaOrder(data, getWidth(), getHeight());
        }
        converted.put(data);
        // Converted bytes are also written back so the stored buffer and pixelFormat agree from
        // now on.
        this.buffer.put(data);
        this.buffer.rewind();
        this.pixelFormat = 1;
        converted.rewind();
        return converted;
    }

    public byte[] getFrameBytes() {
        this.buffer.rewind();
        if (getPixelFormat() != 1) {
            byte[] data = new byte[this.buffer.capacity()];
            this.buffer.get(data);
            this.buffer.rewind();
            byte[] converted;
            if (getPixelFormat() == 2) {
                converted = planarToSemiPlanar(data, getWidth(), getHeight());
            } else {
                converted = swapChromaOrder(data, getWidth(), getHeight());
            }
            this.buffer.put(converted);
            this.buffer.rewind();
            this.pixelFormat = 1;
            return converted;
        }
        if (this.buffer.isDirect()) {
            byte[] copy = new byte[this.buffer.capacity()];
            this.buffer.get(copy);
            this.buffer.rewind();
            return copy;
        }
        // A heap buffer's backing array is returned directly, without a copy.
        return this.buffer.array();
    }

    public void initFromImage(Image image, boolean usePool) {
        this.width = image.getWidth();
        this.height = image.getHeight();
        if (!this.pooled) {
            // Size is width * height * bits-per-pixel / 8 in int arithmetic, e.g. 640x480 at 12
            // bits per pixel gives 460800 bytes.
            this.buffer = ByteBuffer.allocate((this.width * this.height) * ImageFormat.getBitsPerPixel(35) / 8);
        } else if (usePool) {
            ByteBufferPool.PooledBuffer pooledBuffer = ByteBufferPool.getInstance().obtain((this.width * this.height) * ImageFormat.getBitsPerPixel(35) / 8);
            this.buffer = pooledBuffer.buffer;
            this.poolHandle = pooledBuffer.hash;
        } else {
            this.buffer = ByteBuffer.allocateDirect((this.width * this.height) * ImageFormat.getBitsPerPixel(35) / 8);
        }
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    private byte[] planarToSemiPlanar(byte[] data, int width, int height) {
        int length = data.length;
        byte[] result = new byte[length];
        int frameSize = width * height;
        System.arraycopy(data, 0, result, 0, frameSize);
        // Pairs V, read a quarter frame after U, with U into VU order, e.g. for 4x2 (frameSize 8)
        // result[8..11] becomes data[10], data[8], data[11], data[9]; frameSize/2 chroma bytes are
        // written.
        for (int offset = 0; offset < frameSize / 2; offset += 2) {
            int uIndex = frameSize + offset / 2;
            result[frameSize + offset] = data[frameSize / 4 + uIndex];
            result[frameSize + offset + 1] = data[uIndex];
        }
        return result;
    }

    private byte[] swapChromaOrder(byte[] data, int width, int height) {
        int length = data.length;
        byte[] result = new byte[length];
        int frameSize = width * height;
        System.arraycopy(data, 0, result, 0, frameSize);
        // Swaps each byte pair of the chroma area, turning UV into VU, e.g. for 4x2 it swaps
        // indexes 8 and 9, then 10 and 11.
        for (int offset = 0; offset < frameSize / 2; offset += 2) {
            int first = frameSize + offset;
            int second = first + 1;
            result[second] = data[first];
            result[first] = data[second];
        }
        return result;
    }
}
