package com.valdanor.pdd_av_foundation.pdd_media_core.psnr;

import java.nio.ByteBuffer;

public interface PsnrFrameCallback {
    void onFrameDecoded(ByteBuffer buffer, long pts);
}
