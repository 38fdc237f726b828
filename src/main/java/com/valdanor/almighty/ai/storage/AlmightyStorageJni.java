/*
 * Hands a new AlmightyStorage to native code through onInit and records whether the native side
 * accepted it. A thrown failure is logged and leaves the flag false, so a later init call tries
 * again.
 */
package com.valdanor.almighty.ai.storage;

import com.valdanor.logger.Logger2;

public class AlmightyStorageJni {
    private static boolean initialized = false;

    public static synchronized void init() {
        if (!initialized) {
            try {
                initialized = AlmightyStorageJni.onInit(new AlmightyStorage());
            } catch (Throwable e) {
                Logger2.info("Almighty.AlmightyStorageJni", "init", e);
            }
            Logger2.info("Almighty.AlmightyStorageJni", "inject %b", initialized);
        }
    }

    private static native boolean onInit(AlmightyStorage storage);
}
