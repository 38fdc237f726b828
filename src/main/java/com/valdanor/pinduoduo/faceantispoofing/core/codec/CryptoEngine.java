package com.valdanor.pinduoduo.faceantispoofing.core.codec;

/**
 * Cipher used by CipherUtil for the face data; FaceEngine is the default.
 */
public interface CryptoEngine {
    byte[] encrypt(String data, String skey);

    byte[] decrypt(String data, String skey);

    byte[] rsaEncrypt(String data, String publicKey);
}
