/*
 * Single-method contract for boolean switch lookups, implemented behind FeatureSwitchShell.
 */
package com.valdanor.pdd_av_foundation.services;

import androidx.annotation.NonNull;

public interface FeatureSwitchService {
    boolean getBoolean(@NonNull String key, boolean defaultValue);
}
