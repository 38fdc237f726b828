/*
 * Works out a MIME type for an upload in one of two ways. The first looks up the text after a file
 * name's last dot in a fixed table, with a different default for generic and image uploads. The
 * second reads the first bytes of a file and matches them against the signatures of four image
 * formats, returning null when none matches. getMimeTypeFromFile reads six bytes and hands them to
 * getMimeTypeFromMagic.
 */
package com.valdanor.pinduoduo.common.upload.checksum;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MediaTypeHelper {

    private static final String TAG = "Galerie.Upload.MediaTypeHelper";
    /**
     * Keys are matched case-sensitively, so "JPG" finds nothing. The one upper-case key "IVF"
     * matches only that exact spelling.
     */
    private final static Map<String, String> mimeTypes;

    static {
        mimeTypes = new HashMap<>();
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("jpeg", "image/jpeg");
        mimeTypes.put("png", "image/png");
        mimeTypes.put("gif", "image/gif");
        mimeTypes.put("bmp", "image/bmp");
        mimeTypes.put("txt", "text/plain");
        mimeTypes.put("aac", "audio/aac");
        mimeTypes.put("amr", "audio/amr");
        mimeTypes.put("mp4", "video/mp4");
        mimeTypes.put("json", "application/json");
        mimeTypes.put("pdf", "application/pdf");
        mimeTypes.put("zip", "application/zip");
        mimeTypes.put("rar", "application/x-rar");
        mimeTypes.put("7z", "application/x-7z-compressed");
        mimeTypes.put("mp3", "audio/mp3");
        // add for video format
        mimeTypes.put("asf", "video/x-ms-asf");
        mimeTypes.put("asx", "video/x-ms-asf");
        mimeTypes.put("avi", "video/avi");
        mimeTypes.put("IVF", "video/x-ivf");
        mimeTypes.put("m1v", "video/x-mpeg");
        mimeTypes.put("m2v", "video/x-mpeg");
        mimeTypes.put("m4e", "video/mpeg4");
        mimeTypes.put("movie", "video/x-sgi-movie");
        mimeTypes.put("mp2v", "video/mpeg");
        mimeTypes.put("mpa", "video/x-mpg");
        mimeTypes.put("mpe", "video/x-mpeg");
        mimeTypes.put("mpeg", "video/mpg");
        mimeTypes.put("mpg", "video/mpg");
        mimeTypes.put("mps", "video/x-mpeg");
        mimeTypes.put("mpv", "video/mpg");
        mimeTypes.put("mpv2", "video/mpeg");
        mimeTypes.put("rv", "video/vnd.rn-realvideo");
        mimeTypes.put("wm", "video/x-ms-wm");
        mimeTypes.put("wmv", "video/x-ms-wmv");
        mimeTypes.put("wmx", "video/x-ms-wmx");
        mimeTypes.put("wvx", "video/x-ms-wvx");
        mimeTypes.put("qt", "video/quicktime");
        mimeTypes.put("mov", "video/quicktime");
        mimeTypes.put("flv", "video/x-flv");
    }

    public static String getMimeType(final String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "application/octet-stream";
        } else {
            int i = fileName.lastIndexOf(".");    //扩展名需小写
            // This test rejects names with no dot and names ending in a dot. For "a.jpg", i is 1
            // and the length is 5, so the extension is "jpg". For "photo.", i is 5, which is not
            // below 5, so the default is returned.
            if (i != -1 && i < fileName.length() - 1) {
                String extension = fileName
                        .substring(i + 1);
                if (mimeTypes.containsKey(extension)) {
                    String mediaType = mimeTypes.get(extension);
                    Logger2.info(TAG, "mediaTypeHelper:" + mediaType);
                    return mediaType;
                }
            }
            return "application/octet-stream";
        }
    }

    /**
     * The "image/jpeg" fallback applies only to empty names and unknown extensions. A known
     * non-image extension still returns its own type, for example "video/mp4".
     */
    public static String getImageMimeType(final String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "image/jpeg";
        } else {
            int i = fileName.lastIndexOf(".");    //扩展名需小写
            if (i != -1 && i < fileName.length() - 1) {
                String extension = fileName
                        .substring(i + 1);
                if (mimeTypes.containsKey(extension)) {
                    String mediaType = mimeTypes.get(extension);
                    Logger2.info(TAG, "mediaTypeHelper:" + mediaType);
                    return mediaType;
                }
            }
            return "image/jpeg";
        }
    }

    /**
     * imageBytes must not be null, because its length is read outside the try. One value is built
     * up big-endian across the checks: first from two bytes, then extended to four bytes, then
     * compared together with bytes 4 and 5.
     */
    public static String getMimeTypeFromMagic(byte[] imageBytes) {
        int currentCheckNum = 0;
        if (imageBytes.length > 0) {
            try {
                int imageByteLen = imageBytes.length;
                if (imageByteLen >= 2) {
                    // Masking with 0xFF stops a negative byte from sign-extending. The bytes 0xFF
                    // and 0xD8 give 0xFFD8.
                    currentCheckNum = ((currentCheckNum | (0x000000FF & (int) imageBytes[0])) << 8) | (0x000000FF & (int) imageBytes[1]);
                    Logger2.debug(TAG, "currentCheckNum:" + currentCheckNum);
                    if (currentCheckNum == 0xFFD8) {
                        return "image/jpeg";
                    } else if (currentCheckNum == 0x424D) {
                        return "image/bmp";
                    }
                }

                if (imageByteLen >= 4) {
                    // This shifts in bytes 2 and 3 on top of the two-byte value, giving 32 bits.
                    // The PNG constant does not fit in a positive int, but both sides are ints
                    // with the same bits, so the equality still holds.
                    currentCheckNum = (currentCheckNum << 8) | (0x000000FF & (int) imageBytes[2]);
                    currentCheckNum = (currentCheckNum << 8) | (0x000000FF & (int) imageBytes[3]);
                    Logger2.debug(TAG, "currentCheckNum:" + currentCheckNum);
                    if (currentCheckNum == 0x89504E47) {
                        return  "image/png";
                    }
                }

                if (imageByteLen >= 6) {
                    // This relies on currentCheckNum still holding the four-byte value from the
                    // block above. Bytes 4 and 5 are combined separately and must equal one of two
                    // values.
                    if (currentCheckNum == 0x47494638) {
                        int checkNumTemp = 0;
                        checkNumTemp = (checkNumTemp << 8) | (0x000000FF & (int) imageBytes[4]);
                        checkNumTemp = (checkNumTemp << 8) | (0x000000FF & (int) imageBytes[5]);
                        Logger2.info(TAG, "checkNumTemp:" + checkNumTemp);
                        if (checkNumTemp == 0x3761 || checkNumTemp == 0x3961) {
                            return "image/gif";
                        }
                    }
                }
                Logger2.info(TAG, "cannot find mediaType, currentCheckNum:" + currentCheckNum);
                return null;
            } catch (Exception e) {
                Logger2.error(TAG, "inputStream error:" + e);
                return null;
            }
        } else {
            Logger2.info(TAG, "image bytes illegal");
            return null;
        }
    }

    public static String getMimeTypeFromFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            // The six-byte buffer starts zeroed. A shorter file leaves trailing zeros, and an
            // empty file leaves all zeros. getMimeTypeFromMagic checks the array length, which is
            // always 6, not readNum, so a short file is tested with those zeros and simply finds
            // no match.
            byte[] fileMagickBytes = new byte[6];
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(filePath);
                int readNum = inputStream.read(fileMagickBytes);
                Logger2.debug(TAG, "inputStream read length:" + readNum);
                return getMimeTypeFromMagic(fileMagickBytes);
            } catch (Exception e) {
                Logger2.error(TAG, "inputStream error:" + e);
                return null;
            } finally {
                // The stream is closed on every path. Errors on close are ignored, so they cannot
                // replace the result.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ex) {
                    }
                }
            }
        } else {
            Logger2.info(TAG, "image path illegal");
            return null;
        }
    }
}
