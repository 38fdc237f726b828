/*
 * Converts an RGBA frame to I420 by passing every argument unchanged to TronApi.convertRGBAToI420.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util2;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronApi;

public class ColorConverter {

    public static void convertRGBAToI420(byte[] buff, byte[] rgb, int width, int height, int flip) {
        TronApi.convertRGBAToI420(buff, rgb, width, height, flip);
    }

}
