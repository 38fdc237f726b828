/*
 * Static crypto helpers. One method streams a file through a JCE cipher whose key is parsed from a
 * hex string, using the hex-to-byte helpers below. The string encrypt and decrypt methods delegate
 * to the CryptoEngine taken from FaceInitShell and encode the engine's bytes with TextCodec. A
 * separate helper computes an HMAC-SHA256 and encodes it the same way. The engine reference is
 * taken once, when the class loads, and is shared by all calls.
 */
package com.valdanor.pinduoduo.faceantispoofing.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.faceantispoofing.core.codec.CryptoEngine;
import com.valdanor.pinduoduo.faceantispoofing.core.codec.TextCodec;
import com.valdanor.pinduoduo.faceantispoofing.init.FaceInitShell;

public class CipherUtil {

    /**
     * Resolved during class initialisation through FaceInitShell, which falls back to a logging
     * proxy when the engine class cannot be created.
     */
    private static final CryptoEngine engine = FaceInitShell.getEngine();

    /**
     * Returns true only after the whole input has been written and the streams closed. Any of the
     * caught exceptions is logged and yields false, and outFile may already have been created at
     * that point.
     */
    public static boolean encryptFile(String seedKey, String inputFile, String outFile) {

        try {
            FileUtil.createFile(outFile);
            FileOutputStream os = new FileOutputStream(new File(outFile));

            // The key bytes come straight from the hex seed, so the seed's length sets the key
            // size; a length the cipher rejects ends in the catch block and a false result.
            byte[] bytesOfkey = hexToBytes(seedKey);
            SecretKeySpec key = new SecretKeySpec(bytesOfkey, new String(TextCodec.decode("QUVT")));
            Cipher cipher = Cipher.getInstance(new String(TextCodec.decode("QUVTL0NCQy9QS0NTNVBhZGRpbmc=")));
            byte[] iv = new byte[16];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

            BufferedOutputStream bos = new BufferedOutputStream(os);

            CipherOutputStream cos = new CipherOutputStream(bos, cipher);

            FileInputStream is = new FileInputStream(new File(inputFile));
            BufferedInputStream bis = new BufferedInputStream(is);

            int len;
            byte[] buff = new byte[1024];
            while ((len = bis.read(buff)) != -1) {
                cos.write(buff, 0, len);
            }
            // Closing the CipherOutputStream runs the cipher's final step and writes the last
            // padded block, so the output is only complete after this close.
            cos.flush();
            cos.close();
            bis.close();
            is.close();
            bos.close();
            os.close();

            return true;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | IOException e) {
            Logger2.error("FaceAntiSpoofing.CipherUtil", "e: " + e.getMessage());
        }

        return false;

    }

    /**
     * Parses two hex digits per byte and prepends a zero when the length is odd. For example,
     * "abc" becomes "0abc" and yields {0x0a, (byte) 0xbc}. An empty string gives an empty array,
     * and non-hex characters throw NumberFormatException from parseInt.
     */
    public static byte[] hexToBytes(String hexString) {

        int need_prepend_zero = 0;

        int len = hexString.length();
        if (len % 2 == 1) {
            len++;
            need_prepend_zero = 1;
        }

        byte[] result = new byte[len / 2];

        int i = 0;
        int cursor = 0;
        if (need_prepend_zero == 1) {
            hexString = "0" + hexString;
        }
        while (i < len) {
            String tmp = hexString.substring(i, i + 2);
            result[cursor++] = hexToByte(tmp);
            i = i + 2;
        }

        return result;
    }

    /**
     * Values from 128 to 255 wrap to negative bytes when cast; for example "ff" parses to 255 and
     * returns -1.
     */
    public static byte hexToByte(String hexString) {
        int n = Integer.parseInt(hexString, 16);
        return (byte) n;
    }

    public static String encryptToHex(String plainText, String secretSeed) {
        return TextCodec.encode(engine.encrypt(plainText, secretSeed));
    }

    public static String decryptToHex(String fxp, String fep){
        return TextCodec.encode(engine.decrypt(fxp, fep));
    }

    public static String decryptToString(String fxp, String fep){
        return new String(engine.decrypt(fxp, fep));
    }

    /**
     * Both key and data are turned into bytes with the platform default charset. Any failure is
     * logged and the method returns the empty string instead of throwing.
     */
    public static String hmacSha256(String data, String key) {
        String hmacSHA256 = "";
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            hmacSHA256 = TextCodec.encode(sha256_HMAC.doFinal(data.getBytes()));

        } catch (Exception e) {
            Logger2.error("FaceAntiSpoofing.CipherUtil", "encrypt HmacSHA256 error: " + e);
        }
        return hmacSHA256;
    }

}
