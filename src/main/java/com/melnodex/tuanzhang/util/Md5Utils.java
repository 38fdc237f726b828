/*
 * Computes an MD5 digest of bytes or of a string and renders it as uppercase hexadecimal, 32
 * characters for the 16-byte digest.
 */
package com.melnodex.tuanzhang.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * Returns null only if the MD5 algorithm is unavailable.
     */
    public static String md5(byte[] body) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(body);
            return toHexString(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null or empty string returns null. Other strings are encoded with the platform default
     * charset before hashing.
     */
    public static String md5(String body) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        return md5(body.getBytes());
    }

    private static String toHexString(byte[] data) {
        char[] hchars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] chars = new char[2 * data.length];
        int index = 0;
        for (byte b : data) {
            // Masks to 0 to 255 so negative bytes index correctly. For example, byte -1 becomes
            // 255, giving high nibble F and low nibble F, so "FF".
            int unsignedByte = b & 255;
            int chash = unsignedByte >>> 4;
            chars[index++] = hchars[chash & 15];
            chars[index++] = hchars[unsignedByte & 15];
        }
        return new String(chars);
    }
}
