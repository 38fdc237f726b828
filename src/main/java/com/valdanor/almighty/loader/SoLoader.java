/*
 * Abstract native-library loader with a replaceable global instance. getInstance lazily builds a
 * DefaultSoLoader under the class lock, and setInstance installs a different loader.
 */
package com.valdanor.almighty.loader;

import android.content.Context;

public abstract class SoLoader {
    /**
     * volatile lets the unsynchronized first null check in getInstance see an instance published
     * by another thread.
     */
    private static volatile SoLoader instance = null;

    public static SoLoader getInstance() {
        if (instance == null) {
            synchronized (SoLoader.class) {
                if (instance == null) {
                    instance = new DefaultSoLoader();
                }
            }
        }
        return instance;
    }

    public static void setInstance(SoLoader instance) {
        synchronized (SoLoader.class) {
            SoLoader.instance = instance;
        }
    }

    /**
     * The base implementation returns null for every name; subclasses may override it.
     */
    public String resolveName(String name) {
        return null;
    }

    public abstract boolean load(String name);

    public abstract void loadLibrary(String name) throws RuntimeException;

    public abstract boolean isInstalled(Context context, String name);
}
