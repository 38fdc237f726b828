/*
 * Singleton that forwards createKV to a KvProvider built from the class given to setProviderClass.
 * It falls back to DefaultKvProvider when no class is set or the class cannot be instantiated. The
 * provider is resolved on the first createKV and then cached, so setProviderClass only has an
 * effect if it is called before that.
 */
package com.valdanor.kv;

import com.valdanor.kv.impl.DefaultKvProvider;

public class KvManager implements KvProvider {

    /**
     * Set once by getProvider and never reset; after the fallback is cached, a later provider
     * class is never instantiated.
     */
    private KvProvider provider;

    private KvManager(){

    }

    private static volatile KvManager instance;

    /**
     * Static, so it can be configured before getInstance has ever been called.
     */
    private static Class<? extends KvProvider> providerClass;

    public static void setProviderClass(Class<? extends KvProvider> providerClass) {
        KvManager.providerClass = providerClass;
    }

    public static KvManager getInstance() {
        if (instance == null) {
            synchronized (KvManager.class) {
                if (instance == null) {
                    instance = new KvManager();
                }
            }
        }
        return instance;
    }

    /**
     * If newInstance throws, the exception is printed and the DefaultKvProvider fallback is cached
     * instead, so getProvider never returns null.
     */
    private KvProvider getProvider(){
        if (provider == null && providerClass != null) {
            try {
                provider = providerClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Fall back to a no-op store
        if (provider == null) {
            provider = new DefaultKvProvider();
        }
        return provider;
    }

    @Override
    public KvEditor createKV(String group, boolean multiProcess) {
        return getProvider().createKV(group, multiProcess);
    }
}
