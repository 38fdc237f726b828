/*
 * Hashes a file's bytes with MD5 and returns the digest as uppercase hexadecimal.
 */
package com.valdanor.pinduoduo.download.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class Md5Util {
    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };


    /**
     * 计算文件的md5
     */
    public static final String computeMd5(final File file) {
        FileInputStream fis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) > 0) {
                md.update(buffer, 0, len);
            }
            return toHex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns each byte into two hex characters, high nibble first, so a 16-byte MD5 digest becomes
     * 32 characters. The unsigned shift plus mask keeps negative bytes in range; for example, byte
     * -1 (0xFF) gives index 15 twice, which is "FF", and 0x3A gives "3A".
     */
    private static final String toHex(final byte[] digest) {
        int len = digest.length;
        char[] buff = new char[len * 2];
        int i = 0;
        for (final byte value : digest) {
            buff[i++] = HEX_DIGITS[(value >>> 4) & 0X0F];
            buff[i++] = HEX_DIGITS[value & 0X0F];
        }
        return new String(buff);
    }
}
