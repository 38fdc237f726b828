package com.valdanor.pinduoduo.apm.common.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * The text body of a crash report upload (ReportUploader posts it as text/plain). The tree holds
 * no key of the report server, so the body is the report gzipped and Base64-encoded, without a
 * cipher; the server decodes it the same way.
 */
public class EncryptUtils {
    /** The encoded report, or "" when it can't be encoded. */
    public static String encrypt(String content) {
        if (content == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return "";
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }
}
