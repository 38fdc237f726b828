/*
 * Keeps one static Provider, built from the chosen class or from DefaultProvider.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.support;

import com.valdanor.pinduoduo.faceantispoofing.init.FaceInitShell;

public class ProviderHolder {
    private static Provider provider;
    private static Class<? extends Provider> providerClass;

    /**
     * Clearing the cached instance makes the next getProvider build from the new class.
     */
    public static void setProviderClass(Class<? extends Provider> provider) {
        ProviderHolder.providerClass = provider;
        ProviderHolder.provider = null;
    }

    public static Provider getProvider() {
        return provider =
                FaceInitShell.instantiate(providerClass == null ? DefaultProvider.class : providerClass, provider);
    }
}
