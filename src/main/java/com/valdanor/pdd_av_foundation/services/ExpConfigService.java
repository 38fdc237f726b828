/*
 * Contract for the experiment configuration lookups that ExpConfigShell forwards to.
 */
package com.valdanor.pdd_av_foundation.services;

import androidx.annotation.NonNull;

public interface ExpConfigService {
    /**
     * This type has no methods; callers pass an instance of it as the listener argument of the
     * fetch methods.
     */
    interface ExpListener {
    }

    String getString(@NonNull String key, String defaultValue);

    default boolean fetchBoolean(@NonNull String key, boolean defaultValue, @NonNull ExpListener listener) {
        return false;
    }

    default boolean fetchBooleanAsync(@NonNull String key, @NonNull ExpListener listener) {
        return false;
    }

    /**
     * The default returns null, not fallback, so for an implementation that does not override
     * this, ExpConfigShell returns null as well.
     */
    default String getStringWithFallback(@NonNull String key, String fallback) {
        return null;
    }

}
