/*
 * Wraps an optional IVitaSecurity to provide its key version, a cipher mode flag and decrypted
 * secure keys. A null security turns all of this off: the version and keys come back null and the
 * mode is 0. Decrypted keys are stored in secureKeyCache under their input string, so a repeated
 * request skips decryption. Errors thrown by security are logged when reading the version and
 * rethrown as PatchException when decrypting keys.
 */
package com.valdanor.pinduoduo.vita.patch.inner;

import androidx.c.a_2;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.IVitaSecurity;
import com.valdanor.pinduoduo.vita.patch.b.PatchException;
import com.valdanor.pinduoduo.vita.patch.c.StringUtils;

import d.f;

public class VitaCipher {

    private final IVitaSecurity security;

    /**
     * Filled lazily and kept once set; it stays null until a call succeeds.
     */
    private String cipherVersion = null;

    private final a_2<String, byte[]> secureKeyCache = new a_2<>();

    public VitaCipher(IVitaSecurity security) {
        this.security = security;
    }

    public String getCipherVersion() {
        if(security == null) return null;
        try {
            if (cipherVersion == null) {
                cipherVersion = String.valueOf(security.getVitaKeyVersion());
            }
        }catch (Error e) {
            Logger2.error("Vita.VitaCipher", "[VitaCipher] getCipherVersion: %s", e.getMessage());
        }
        return cipherVersion;
    }

    public int getCipherMode() {
        boolean enableCipher = security != null;
        Logger2.info("Vita.VitaCipher", "enableCipher: %b", enableCipher);
        // Gives 1 when security is present and 0 otherwise.
        return enableCipher ? 1 : 0;
    }

    public byte[] getSecureKey(String secureKey) throws PatchException {
        if (security == null) return null;
        if (StringUtils.isEmpty(secureKey)) return null;
        if (secureKeyCache.containsKey(secureKey)) {
            Logger2.info("Vita.VitaCipher", "acquireRealSecureKey from cache");
            return secureKeyCache.get(secureKey);
        }

        // When f.b returns null, this method returns null without calling security.
        f decoded = f.b(secureKey);
        if (decoded != null) {
            try {
                byte[] realSecureKey = security.decryptVitaSecureKey(decoded.g());
                // A null or empty result is returned but not stored, so the next call for that key
                // decrypts again.
                if (realSecureKey != null && realSecureKey.length > 0) {
                    secureKeyCache.put(secureKey, realSecureKey);
                }
                return realSecureKey;
            }catch (Error e) {
                throw new PatchException(e.getMessage());
            }
        }

        return null;
    }

    public static boolean isSupportedVersion(int version) {
        // Only versions 1 and 2 are accepted.
        return version == 1 || version == 2;
    }
}
