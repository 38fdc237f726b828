/*
 * Computes a sampled MD5 fingerprint for large files and returns it as lowercase hex. Only regular
 * files longer than UploadConfig's split threshold are hashed: for each whole 5 MB block, the
 * first 1 MB goes into the digest and the next 4 MB are read and discarded, then toHexString
 * formats the digest. Non-files, files at or below the threshold, and any exception all give null.
 */
package com.valdanor.pinduoduo.common.upload.checksum;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.common.upload.config.UploadConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class FileMd5Utils {

    private static final String TAG = "Galerie.Upload.VerifyMD5Utils";

    public static String computeFileMd5(File file) {
        if (file.isFile() && file.length() > UploadConfig.getInstance().getSplitThreshold()) {
            // Counts whole 5 MB blocks only. If each read fills its buffer, a 12 MB file runs two
            // rounds, hashing bytes 0–1 MB and 5–6 MB, and its last 2 MB never reach the digest.
            long bufferNum = file.length() / (5 * 1024 * 1024);
            byte[] buffer = new byte[1024 * 1024];
            byte[] skip = new byte[1024 * 1024 * 4];
            MessageDigest digest;
            FileInputStream in = null;
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                // 每 5MB 只取前 1MB 参与摘要计算，其余 4MB 读出后丢弃
                for (int i = 0; i < bufferNum; i++) {
                    digest.update(buffer, 0, in.read(buffer, 0, buffer.length));
                    in.read(skip, 0, skip.length);
                }
                try {
                    in.close();
                } catch (IOException ignored) {
                }
                String result = toHexString(digest.digest());
                Logger2.info(TAG, "get BreakPoint file md5:" + "%s", result);
                return result;
            } catch (Exception e) {
                Logger2.info(TAG, "get BreakPoint file md5 fail:" + "%s", e.toString());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {

                    }
                }
            }
        }
        return null;
    }

    /**
     * Each byte widens to a sign-extended int, so & 0xFF restores the range 0–255 before
     * formatting, and single hex digits get a leading zero: -1 gives "ff" and 10 gives "0a". A
     * null or empty array returns null, not an empty string.
     */
    public static String toHexString(byte[] b) {
        try {
            StringBuilder result = new StringBuilder("");
            if (b != null && b.length > 0) {
                for (int aB : b) {
                    String hex = Integer.toHexString(aB & 0xFF);
                    if (hex.length() < 2) {
                        result.append(0);
                    }
                    result.append(hex);
                }
                return result.toString();
            }
            return null;
        } catch (Exception e) {
            Logger2.info(TAG, "get hex string fail, error:" + "%s", e.toString());
            return null;
        }
    }

}
