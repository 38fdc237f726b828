package com.valdanor.merchant.image_select.util;

/**
 * Media kinds by MIME type.
 */
public final class MimeTypes {
    private MimeTypes() {
    }

    public static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    public static boolean isGif(String mimeType) {
        return "image/gif".equals(mimeType);
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }
}
