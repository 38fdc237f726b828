package com.valdanor.core.ab;

import com.valdanor.abtest.api.AbTestService;
import com.valdanor.abtest.impl.AbProvider;
import com.valdanor.abtest.impl.AbProviderImpl;
import com.valdanor.logger.Logger2;

/**
 * The app's A/B switches. AppBootstrap sets the provider class (RemoteConfigProxy, which reads the
 * remote config); it is created on first use. Until it is set, while it is being created, or if it
 * can't be created, the pass-through AbProviderImpl answers every key with the caller's default.
 */
public final class AbTestManager {

    private static final String TAG = "AbTestManager";

    private static volatile Class<? extends AbProvider> delegateClass;
    private static volatile AbProvider delegate;
    private static final AbProvider fallback = new AbProviderImpl();
    private static boolean creating;

    private AbTestManager() {
    }

    /** Sets the provider class; the next call creates it. */
    public static void setDelegateClass(Class<? extends AbProvider> clazz) {
        synchronized (AbTestManager.class) {
            delegateClass = clazz;
            delegate = null;
        }
    }

    private static AbProvider provider() {
        AbProvider provider = delegate;
        if (provider != null) {
            return provider;
        }
        Class<? extends AbProvider> clazz;
        synchronized (AbTestManager.class) {
            if (delegate != null) {
                return delegate;
            }
            clazz = delegateClass;
            // While the provider is being created (its start calls back into A/B switches, from
            // this or another thread), callers get the defaults instead of waiting on the lock.
            if (clazz == null || creating) {
                return fallback;
            }
            creating = true;
        }
        AbProvider created;
        try {
            created = clazz.newInstance();
        } catch (Throwable t) {
            Logger2.error(TAG, "create " + clazz.getName() + " failed", t);
            created = fallback;
        }
        synchronized (AbTestManager.class) {
            creating = false;
            if (delegateClass == clazz) {
                delegate = created;
            }
        }
        return created;
    }

    public static AbTestService getInstance() {
        return provider().ab();
    }

    /** The service that answers experiment values (getExpValue). */
    public static AbTestService getExpInstance() {
        return provider().ab();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getInstance().isFlowControl(key, defaultValue);
    }
}
