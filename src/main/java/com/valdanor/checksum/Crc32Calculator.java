/*
 * Computes CRC-32 over a byte range with a lookup table, which is filled once at class load from
 * the reflected polynomial 0xedb88320.
 */
package com.valdanor.checksum;

public class Crc32Calculator {
    private static int[] crcTable = new int[256];

    static {
        for (int i = 0; i < 256; ++i) {
            int n = i;
            for (int k = 0; k < 8; ++k) {
                n = (n & 1) == 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
            }
            crcTable[i] = n;
        }
    }

    // Returns the CRC register without the final inversion
    public static int computeCrc(byte[] data, int start, int end) {
        int crc = -1;
        // end is exclusive; if start >= end, nothing is read and -1 is returned.
        while (start < end) {
            crc = crcTable[(data[start] ^ crc) & 255] ^ (crc >>> 8);
            start++;
        }
        return crc;
    }
}
