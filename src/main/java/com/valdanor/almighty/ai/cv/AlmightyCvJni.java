/*
 * Passes a new AlmightyCvEncoder to native code once. init is synchronized and retries on later
 * calls until onInit returns true, and it logs any throw instead of passing it on.
 */
package com.valdanor.almighty.ai.cv;

import com.valdanor.logger.Logger2;

public class AlmightyCvJni {
    private static final String TAG = "Almighty.AlmightyCvJni";

    private static boolean initDone = false;

    public static synchronized void init() {
        if (!initDone) {
            try {
                initDone = onInit(new AlmightyCvEncoder());
            } catch (Throwable e) {
                Logger2.info(TAG, "init", e);
            }
            Logger2.info(TAG, "inject %b", initDone);
        }
    }

    private static native boolean onInit(AlmightyCvEncoder cvEncoder);
}
