/*
 * Points the inherited accessors at the encrypted "single_crypt" module store.
 */
package com.melnodex.tuanzhang.app;

import com.valdanor.pinduoduo.storage.MmkvManager;

public class CryptPrefs extends PrefsWrapper {
    public CryptPrefs(String domain, boolean flush) {
        prefs = MmkvManager.openModule("single_crypt", true, "pdd");
    }
}
