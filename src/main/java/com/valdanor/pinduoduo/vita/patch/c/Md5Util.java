/*
 * Computes MD5 digests as hex strings for strings, byte arrays, streams and files. The stream and
 * file paths share updateDigest, which feeds reads of up to 1024 bytes into a MessageDigest, and
 * all paths use toHex, which writes two uppercase hex digits per byte; only md5OfFile lowercases
 * its result. The string and byte-array paths log failures and swallow them, while the stream and
 * file paths let them propagate to the caller.
 */
package com.valdanor.pinduoduo.vita.patch.c;

import com.valdanor.logger.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>get MD5 of InputStream, File or Byte array.
 */
public class Md5Util {

    public static String md5OfString(String content) {
        // Null or empty input gives "" without hashing, and a null from md5OfBytes is also turned
        // into "". getBytes uses the platform default charset.
        if (StringUtils.isEmpty(content)) return "";
        String result = md5OfBytes(content.getBytes());
        return !StringUtils.isEmpty(result) ? result : "";
    }

    public static String md5OfBytes(byte[] content) {
        String md5 = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(content);
            byte[] digest = messageDigest.digest();
            md5 = toHex(digest);
        } catch (Exception ex) {
            Logger2.warn("Vita.Md5","get md5 exception:", ex);
        }
        return md5;
    }

    private static String toHex(byte[] digest) {
        char[] HEX_CODE = "0123456789ABCDEF".toCharArray();
        char[] buff = new char[digest.length * 2];
        int j = 0;
        for (byte b : digest) {
            // The byte is widened to int with sign extension, so the mask is needed: 0xAB is -85,
            // which becomes 0xFFFFFFAB, then >>> 4 gives 0x0FFFFFFA and & 0x0F gives 0xA, so the
            // output is 'A' then 'B'.
            buff[j++] = HEX_CODE[(b >>> 4) & 0x0F];
            buff[j++] = HEX_CODE[(b & 0x0F)];
        }
        return new String(buff);
    }

    public static MessageDigest updateDigest(MessageDigest digest, InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        // Reads until read returns -1, and a zero-length read just loops again. The stream is not
        // closed here; the caller owns it.
        int len = inputStream.read(buffer, 0, buffer.length);
        while (len > -1) {
            digest.update(buffer, 0, len);
            len = inputStream.read(buffer, 0, buffer.length);
        }
        return digest;
    }

    public static String md5OfStream(InputStream stream) throws NoSuchAlgorithmException, IOException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest = updateDigest(messageDigest, stream);
        byte[] digest = messageDigest.digest();
        return toHex(digest);
    }

    public static String md5OfFile(File file) throws IOException, NoSuchAlgorithmException {
        // Existence is checked before opening, so a missing file raises FileNotFoundException with
        // the absolute path in its message.
        if (!file.exists()) {
            throw new FileNotFoundException("file is " + file.getAbsolutePath()
              + ", file not exist!!!");
        }
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            String result = md5OfStream(stream);
            if (StringUtils.isEmpty(result)) {
                return null;
            }

            // Lowercased here, unlike md5OfBytes and md5OfStream, which return uppercase hex.
            return result.toLowerCase();
        } finally {
            // Runs on every exit, including exceptions from hashing. The stream is still null if
            // opening failed.
            IoUtils.closeQuietly(stream);
        }
    }
}
