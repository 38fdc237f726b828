/*
 * Thin wrappers over android.util.Base64 that accept null and use NO_WRAP, so output has no line
 * breaks. A null input is logged and mapped to an empty array or an empty string instead of
 * throwing.
 */
package com.valdanor.pinduoduo.faceantispoofing.core.codec;

import android.util.Base64;

import com.valdanor.logger.Logger2;

/**
 * 编解码通用类
 */
public class TextCodec {

    /**
     * base64Decode
     *
     * @param base64Str base64Str
     * @return byte[]
     */
    public static byte[] decode(String base64Str) {
        if (base64Str == null) {
            Logger2.error("FaceAntiSpoofing.Base64Util", "data is empty");
            return new byte[0];
        }
        // Malformed Base64 makes the Android decoder throw IllegalArgumentException, and it is not
        // caught here.
        return Base64.decode(base64Str, Base64.NO_WRAP);
    }


    /**
     * base64Encode
     *
     * @param binaryData binaryData
     * @return String
     */
    public static String encode(byte[] binaryData) {
        if (binaryData == null) {
            Logger2.error("FaceAntiSpoofing.Base64Util", "data is empty");
            return "";
        }
        return Base64.encodeToString(binaryData, Base64.NO_WRAP);
    }





}
