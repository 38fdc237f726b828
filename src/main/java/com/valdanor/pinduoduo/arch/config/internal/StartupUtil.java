/*
 * Static helpers used around startup: a timing log line, a digest check, a hex digest of a string,
 * and a strict parser for decimal digit strings.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;

import okio.ByteString;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

public class StartupUtil {
    private static final javax.crypto.spec.IvParameterSpec emptyIv = new javax.crypto.spec.IvParameterSpec(new byte[]{});

    private static String transformation = "AES/" + "CBC/" + "PKCS7Padding";

    /**
     * Logs the thread name and step. When startTime is positive, the line also carries the
     * milliseconds elapsed on SystemClock.elapsedRealtime, so startTime must come from that same
     * clock.
     */
    public static void logStartupCost(String step, long startTime) {
        String content = Thread.currentThread().getName() + " : " + step;
        if (startTime > 0) {
            Logger2.info("RemoteConfig.StartupCost", content + " cost: " + (SystemClock.elapsedRealtime() - startTime) + "");
        } else {
            Logger2.info("RemoteConfig.StartupCost", content);
        }
    }

    /**
     * Digests data with the MessageDigest algorithm requested here, hex-encodes the result in
     * lowercase through okio, and compares it ignoring case; any exception, including an
     * unavailable algorithm, yields false.
     */
    public static boolean checkDigest(byte[] data, String targetMd5) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("");
            byte[] bytes = md5.digest(data);
            String dataDigest = ByteString.of(bytes).hex();
            return dataDigest.equalsIgnoreCase(targetMd5);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Accepts only the characters 0 to 9: "123" gives 123, while "", null, "-5" or "1.2" give -1,
     * so callers can treat any negative result as unparseable.
     */
    public static long parseNumber(String version) {
        if (TextUtils.isEmpty(version)) {
            return -1;
        }
        long res = 0;
        for (int i = 0; i < version.length(); i++) {
            int c = version.charAt(i);
            res *= 10;
            c -= '0';
            if (c < 0 || c > 9) {
                return -1;
            }
            res += c;
        }
        return res;
    }

    /**
     * Returns "" for empty input or on any exception. Otherwise each byte is masked to 0-255 and
     * written as two hex digits, so 0x0a becomes "0a" rather than "a"; getBytes uses the platform
     * default charset.
     */
    public static String md5Hex(String src) {
        if (TextUtils.isEmpty(src)) {
            return "";
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("");
            byte[] bytes = md5.digest(src.getBytes());

            StringBuilder buf = new StringBuilder();
            for (byte b : bytes) {
                int i = b & 0xff;
                String ele = Integer.toHexString(i);
                if (ele.length() == 1) {
                    ele = "0" + ele;
                }
                buf.append(ele);
            }
            return buf.toString();
        } catch (Exception exp) {
            Logger2.warn("RemoteConfig.StartupCost", "md5 exception", exp);
        }
        return "";
    }

}
