/*
 * Implements CryptoEngine with a symmetric cipher keyed by a string, plus RSA public-key
 * encryption. The cipher transformations and algorithm names are kept as Base64 text and decoded
 * through TextCodec on each call. encrypt and decrypt share buildAesKey. rsaEncrypt parses an
 * X.509 key with generatePublicKey and encrypts in modulus-sized chunks with rsaBlockCrypt.
 * Failures are logged and returned as an empty array rather than thrown.
 */
package com.valdanor.pinduoduo.faceantispoofing.core.codec;

import android.util.Base64;

import com.valdanor.logger.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 默认的加解密实现
 */
public class FaceEngine implements CryptoEngine {

    @Override
    public byte[] encrypt(String data, String skey) {

        if (data == null) {
            Logger2.error("FaceAntiSpoofing.DefaultCipherService", "data is null");
            return new byte[0];
        }

        try {
            String transformation = new String(TextCodec.decode("QUVTL0NCQy9QS0NTNVBhZGRpbmc="));
            Cipher cipher = Cipher.getInstance(transformation);
            IvParameterSpec iv = new IvParameterSpec(new byte[16]);
            cipher.init(Cipher.ENCRYPT_MODE, buildAesKey(skey), iv);
            // getBytes without a charset uses the platform default, so the plaintext bytes depend
            // on that default.
            return cipher.doFinal(data.getBytes());
        } catch (Exception e) {
            Logger2.error("FaceAntiSpoofing.DefaultCipherService", "[aesEncryptWithKey] encrypting AES error: " + e);
            return new byte[0];
        }
    }

    @Override
    public byte[] decrypt(String data, String skey) {

        try {
            String transformation = new String(TextCodec.decode("QUVTL0NCQy9QS0NTNVBhZGRpbmc="));
            Cipher cipher = Cipher.getInstance(transformation);
            IvParameterSpec iv = new IvParameterSpec(new byte[16]);
            cipher.init(Cipher.DECRYPT_MODE, buildAesKey(skey), iv);
            return cipher.doFinal(TextCodec.decode(data));
        } catch (Exception e) {
            Logger2.error("FaceAntiSpoofing.DefaultCipherService", "[aesDecryptWithKey] decrypting AES error: " + e);
            return new byte[0];
        }
    }


    @Override
    public byte[] rsaEncrypt(String data, String publicKey) {

        if (data == null || publicKey == null) {
            Logger2.error("FaceAntiSpoofing.DefaultCipherService", "[rsaEncryptWithPublicKey] data is null: %s, publicKey is null: %s", data == null, publicKey == null);
            return new byte[0];
        }

        // A key that fails to parse makes generatePublicKey return null, and the method ends here
        // with an empty array.
        RSAPublicKey publk = generatePublicKey(publicKey);
        if (publk == null) {
            Logger2.error("FaceAntiSpoofing.DefaultCipherService", "[rsaEncryptWithPublicKey] RSAPublicKey is null");
            return new byte[0];
        }

        try {
            String transformation = new String(TextCodec.decode("UlNBL0VDQi9QS0NTMVBhZGRpbmc="));
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, publk);
            // The modulus bit length sets the chunk size; for example, a 2048-bit key gives
            // 256-byte output blocks.
            return rsaBlockCrypt(cipher, Cipher.ENCRYPT_MODE, data.getBytes(), publk.getModulus().bitLength());
        } catch (Exception e) {
            Logger2.error("FaceAntiSpoofing.DefaultCipherService", "[rsaEncryptWithPublicKey] rsa encrypting error : " + e);
            return new byte[0];
        }
    }


    /**
     * A key shorter than 16 characters is right-padded with '0', so "abc" becomes "abc" plus
     * thirteen zeros. A longer key is kept whole, and a length the cipher rejects fails in
     * cipher.init, which the callers catch. A null skey throws inside padString, and encrypt and
     * decrypt catch that too.
     */
    private static SecretKeySpec buildAesKey(String skey) {
        int len = 16;
        skey = padString(skey, len, "0");
        String algorithm = new String(TextCodec.decode("QUVT"));
        return new SecretKeySpec(skey.getBytes(), algorithm);
    }

    /**
     * Appends fill len minus source length times, so the result reaches len only when fill is one
     * character; a source already len or longer is returned unchanged.
     */
    private static String padString(String source, int len, String fill) {
        int sourceLen = source.length();
        if (sourceLen < len) {
            StringBuilder builder = new StringBuilder();
            builder.append(source);
            for (int doLen = len - sourceLen, i = 0; i < doLen; i++) {
                builder.append(fill);
            }
            source = builder.toString();
        }
        return source;
    }

    private static RSAPublicKey generatePublicKey(String publicKey) {
        try {
            String algorithm = new String(TextCodec.decode("UlNB"));
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
            // Only the two checked exceptions below are caught here. rsaEncrypt calls this method
            // outside its own try block.
            EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKey.getBytes(), Base64.NO_WRAP));
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            Logger2.error("FaceAntiSpoofing.DefaultCipherService", "generate public key error : " + e);
            return null;
        }
    }

    /**
     * Splits data into bs-byte slices and joins the output of each doFinal. Decrypt slices are
     * bitLength/8 bytes, and encrypt slices are 11 bytes fewer. For example, a 2048-bit key gives
     * 245-byte input slices, so 600 bytes become slices of 245, 245 and 110 bytes, producing three
     * 256-byte blocks.
     */
    private static byte[] rsaBlockCrypt(Cipher cipher, int opMode, byte[] data, int bitLength) {
        int bs;
        if (opMode == Cipher.DECRYPT_MODE) {
            bs = bitLength / 8;
        } else {
            bs = bitLength / 8 - 11;
        }

        byte[] buffer;
        byte[] rs;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int got;
        // 已处理的分块数
        int blockCount = 0;
        try {
            // got moves to blockCount * bs, which is the start of the next slice.
            for (got = 0; data.length > got; got = blockCount * bs) {
                if (data.length - got > bs) {
                    buffer = cipher.doFinal(data, got, bs);
                } else {
                    buffer = cipher.doFinal(data, got, data.length - got);
                }
                bos.write(buffer, 0, buffer.length);
                blockCount++;
            }

        } catch (Exception e) {
            // On failure the loop stops, and the bytes produced so far are still returned.
            Logger2.error("FaceAntiSpoofing.DefaultCipherService", "rsa encrypt data in range [" + bs + "] error : " + e);
        }
        rs = bos.toByteArray();
        try {
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rs;
    }


}
