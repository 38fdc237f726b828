/*
 * Fills the base converter's buffer from a YUV Image: the luma plane first, then chroma, dropping
 * row padding when a plane's row stride exceeds its row width. Chroma is copied as interleaved VU
 * when the V plane has pixel stride 2, as interleaved UV when only the U plane does, and otherwise
 * as planar U then V, with pixelFormat recording which. pixelLayout and chromaLayout record, only
 * for the first frame, whether rows were padded.
 */
package com.valdanor.pdd_av_foundation.androidcamera.image;

import android.media.Image;

import java.nio.ByteBuffer;

public class YuvImageConverter extends ImageConverter {
    public YuvImageConverter() {
        this.pooled = true;
    }

    public YuvImageConverter(boolean pooled) {
        this.pooled = pooled;
    }

    @Override
    public void initFromImage(Image image, boolean usePool) {
        super.initFromImage(image, usePool);
        Image.Plane[] planes = image.getPlanes();
        copyLumaPlane(this.buffer, planes[0]);
        copyChromaPlanes(this.buffer, planes[1], planes[2]);
    }

    private void copyLumaPlane(ByteBuffer byteBuffer, Image.Plane plane) {
        int rowStride = plane.getRowStride();
        ByteBuffer buffer = plane.getBuffer();
        int width = this.width;
        // Unpadded rows go across in one bulk put; padded rows go through copyRows, which writes
        // into this.buffer, the same buffer passed in here.
        if (rowStride == width) {
            byteBuffer.put(buffer);
        } else if (width < rowStride) {
            copyRows(buffer, width, rowStride, this.height);
        }
        if (this.pixelLayout == 0) {
            this.pixelLayout = rowStride == this.width ? 1 : 2;
        }
    }

    private void copyChromaPlanes(ByteBuffer byteBuffer, Image.Plane plane, Image.Plane plane2) {
        int pixelStride = plane.getPixelStride();
        // Interleaved chroma has height/2 rows of width bytes each, and only the V plane's buffer
        // is copied, relying on it holding the interleaved VU bytes.
        if (plane2.getPixelStride() == 2) {
            this.pixelFormat = 1;
            int rowStride = plane2.getRowStride();
            ByteBuffer buffer = plane2.getBuffer();
            int width = this.width;
            if (rowStride == width) {
                byteBuffer.put(buffer);
            } else if (width < rowStride) {
                copyRows(buffer, width, rowStride, this.height / 2);
            }
            if (this.chromaLayout == 0) {
                // Tens digit gives the chroma case (1 VU, 2 UV, 3 planar); units digit is 1 for
                // unpadded rows and 2 for padded rows.
                this.chromaLayout = rowStride == this.width ? 11 : 12;
                return;
            }
            return;
        }
        if (pixelStride == 2) {
            this.pixelFormat = 3;
            int rowStride = plane.getRowStride();
            ByteBuffer buffer = plane.getBuffer();
            int width = this.width;
            if (rowStride == width) {
                byteBuffer.put(buffer);
            } else if (width < rowStride) {
                copyRows(buffer, width, rowStride, this.height / 2);
            }
            if (this.chromaLayout == 0) {
                this.chromaLayout = rowStride == this.width ? 21 : 22;
                return;
            }
            return;
        }
        this.pixelFormat = 2;
        int uRowStride = plane.getRowStride();
        ByteBuffer uBuffer = plane.getBuffer();
        int width = this.width;
        // Planar chroma rows are width/2 bytes long, e.g. a 640x480 frame gives 240 rows of 320
        // bytes per plane.
        if (uRowStride == width / 2) {
            byteBuffer.put(uBuffer);
        } else if (width / 2 < uRowStride) {
            copyRows(uBuffer, width / 2, uRowStride, this.height / 2);
        }
        int vRowStride = plane2.getRowStride();
        ByteBuffer vBuffer = plane2.getBuffer();
        int frameWidth = this.width;
        if (vRowStride == frameWidth / 2) {
            byteBuffer.put(vBuffer);
        } else if (frameWidth / 2 < vRowStride) {
            copyRows(vBuffer, frameWidth / 2, vRowStride, this.height / 2);
        }
        if (this.chromaLayout == 0) {
            this.chromaLayout = (uRowStride == this.width / 2 && vRowStride == this.width / 2) ? 31 : 32;
        }
    }

    // Copies rowCount rows of rowLength bytes each, skipping the padding at the end of each source row
    private void copyRows(ByteBuffer source, int rowLength, int rowStride, int rowCount) {
        // Reads the source from its current position, so it must be at position 0; each row copies
        // rowLength bytes, the last one clipped to what remains, e.g. stride 704 and length 640
        // read from offsets 0, 704, 1408.
        int capacity = source.capacity();
        byte[] data = new byte[capacity];
        source.get(data);
        int offset = 0;
        while (rowCount > 0) {
            this.buffer.put(data, offset, capacity - offset >= rowLength ? rowLength : capacity - offset);
            offset += rowStride;
            rowCount--;
        }
    }
}
