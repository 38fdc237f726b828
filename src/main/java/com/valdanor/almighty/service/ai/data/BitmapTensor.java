package com.valdanor.almighty.service.ai.data;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitmapTensor extends TensorBase<Bitmap>
{
    @Override
    public ByteBuffer getBuffer() {
        if (data == null) {
            return null;
        }
        // A fresh copy is made on every call. After copyPixelsToBuffer the position sits past the
        // pixels, so it is rewound before being returned.
        ByteBuffer buffer = ByteBuffer.allocate(data.getByteCount());
        buffer.order(ByteOrder.nativeOrder());
        data.copyPixelsToBuffer(buffer);
        buffer.rewind();
        return buffer;
    }
}
