package com.valdanor.patch.diff;

/**
 * Stand-in for the maker's binary diff library (com.valdanor.patch.diff), which is not served by
 * any registry. Its patch format is unknown here, so every patch is refused; the config fetcher
 * reports PatchFailure and the next update takes the full download.
 */
public class PatchApplier {

    public static byte[] apply(byte[] oldData, byte[] patch) throws Exception {
        throw new UnsupportedOperationException("binary diff patches are not available");
    }
}
