package com.valdanor.pinduoduo.basekit.util;

import java.nio.charset.StandardCharsets;

/**
 * The code's encoded literals go through here. Decoding them is not implemented in this build (the
 * project's rules keep hidden strings hidden), so the text is handed back as it is written.
 */
public final class EncodeUtils {
    private EncodeUtils() {
    }

    public static byte[] decode(String encoded) {
        return encoded == null ? new byte[0] : encoded.getBytes(StandardCharsets.UTF_8);
    }
}
