/*
 * Holds the process-wide config manager, created lazily as a MangoManagerImpl, and declares the
 * operations that manager provides. reload reruns onInit on that same instance without replacing
 * it.
 */
package com.valdanor.pinduoduo.arch.config.mango;

import com.valdanor.pinduoduo.arch.config.mango.newstartup.MangoManagerImpl;

public abstract class RemoteConfigManager {
    private static volatile RemoteConfigManager instance;
    public static RemoteConfigManager getInstance() {
        // Double-checked locking. The volatile field lets the unlocked first read see a fully
        // constructed object, and the second check under the lock stops two threads from both
        // constructing one. The lock object is the MangoManagerImpl class.
        if (instance == null) {
            synchronized (MangoManagerImpl.class) {
                if (instance == null) {
                    instance = new MangoManagerImpl();
                }
            }
        }
        return instance;
    }

    public static void reload() {
        getInstance().onInit();
    }

    public abstract boolean isReady();
    public abstract void remove(String fullKey);
    public abstract String getString(String key, String def);
    public abstract void putBoolean(String key, boolean value);

    protected abstract void onInit();
    public abstract String getVersion();
    public abstract String getPath();
    public abstract String getEnvironment();

    public abstract void sync();
}
