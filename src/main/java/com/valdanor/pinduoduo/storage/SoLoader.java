package com.valdanor.pinduoduo.storage;

/**
 * Loads the storage engine's native libraries for {@link MmkvManager#init}.
 */
public interface SoLoader {
    boolean isEnabled();

    void loadLibrary(String libName);
}
