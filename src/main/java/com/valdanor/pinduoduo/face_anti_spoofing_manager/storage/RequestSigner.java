package com.valdanor.pinduoduo.face_anti_spoofing_manager.storage;

import com.valdanor.pinduoduo.basekit.codec.TextDigest;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.support.ProviderHolder;

/**
 * Builds request signatures from the provider's secret parts.
 */
public class RequestSigner {



    /**
     * Read on every call, so a provider replaced in ProviderHolder is used by the next signature.
     */
    private static String getSecretPrefix() {
        return ProviderHolder.getProvider().getAppId();
    }

    /**
     * Sign the value with the secret prefix.
     *
     * @param md5SecretSuffix Value to sign.
     * @return Hash of the prefix followed by the value.
     */
    public static String signWithPrefix(String md5SecretSuffix) {
        return TextDigest.digest(getSecretPrefix() + md5SecretSuffix);
    }

    /**
     * Sign the value with the secret prefix and the alternate suffix.
     *
     * @param md5SecretPrefix Value to sign.
     * @return Hash of the prefix, the value and the alternate suffix.
     */
    public static String signWithSuffix(String md5SecretPrefix) {
        // The order is prefix, value, alternate suffix. Changing the order changes every hash.
        return TextDigest.digest(getSecretPrefix() + md5SecretPrefix + ProviderHolder.getProvider().getUserId());
    }



    /**
     * Sign the value with the secret prefix and the suffix.
     *
     * @param md5SecretId Value to sign.
     * @return Hash of the prefix, the value and the suffix.
     */
    public static String signWithBothParts(String md5SecretId) {
        // Same as signWithSuffix, but ends with getSignSuffix instead of the alternate suffix.
        return TextDigest.digest(getSecretPrefix() + md5SecretId + ProviderHolder.getProvider().getSceneId());
    }
}
