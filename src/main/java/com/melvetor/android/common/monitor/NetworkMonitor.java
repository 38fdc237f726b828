/*
 * Process-wide hub between the platform connectivity observer, the app's NetworkProvider and the
 * registered listeners. Adding a listener lazily registers the internal listener with
 * NetworkObserverManager, once only and off the main thread. Raw change events from
 * InternalNetworkChangeListener fan out to listeners on the Network thread group, and debounced
 * connectivity results go to the provider. The provider also gates consent-dependent reads and
 * supplies the refresh timeout; until init sets it, those answers fall back to false or to 20000.
 */
package com.melvetor.android.common.monitor;

import android.app.PddActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melvetor.android.common.provider.NetworkProvider;
import com.valdanor.logger.Logger2;
import com.valdanor.basiccomponent.connectivity.NetworkChangedListener;
import com.valdanor.basiccomponent.connectivity.NetworkObserverManager;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkMonitor implements InternalNetworkChangeListener.Callback {

    private static volatile NetworkMonitor instance;
    /**
     * Each listener is held once; addListener checks for it and adds it under the instance lock.
     */
    private final List<NetworkChangedListener> listeners = new CopyOnWriteArrayList<>();

    private final AtomicBoolean registered = new AtomicBoolean(false);
    private final InternalNetworkChangeListener internalListener;
    private NetworkProvider provider;

    /**
     * Double-checked locking: the volatile field makes the constructed instance visible to threads
     * that skip the lock.
     */
    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    private NetworkMonitor() {
        internalListener = new InternalNetworkChangeListener(PddActivityThread.getApplication(), this);
    }

    public void init(Context context, NetworkProvider provider) {
        Logger2.info("NetworkUtils.NetworkMonitor", "init");
        this.provider = provider;
    }

    private void registerInternal() {
        // compareAndSet lets only the first caller start monitoring, even when several callers
        // pass the unlocked check in register at the same time.
        if (registered.compareAndSet(false, true)) {
            NetworkObserverManager.getInstance().startMonitoring(internalListener);
        }
    }

    public void register() {
        if (registered.get()) {
            return;
        }
        // On the main thread the registration is handed to the Network group, so this call returns
        // before monitoring starts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Network, "NetworkMonitor#register", new Runnable() {
                @Override
                public void run() {
                    registerInternal();
                }
            });
        } else {
            registerInternal();
        }

    }

    public boolean isNetworkAvailable() {
        NetworkProvider provider = this.provider;
        if (provider == null) {
            return false;
        }
        return provider.isUserAgreed();
    }

    public int getConnectTimeout() {
        NetworkProvider provider = this.provider;
        if (provider == null) {
            return 20000;
        }
        int timeout = provider.getTimeout();
        // Non-positive values fall back: 0 or -1 gives 20000, while 15000 is kept.
        return timeout > 0 ? timeout : 20000;
    }

    public boolean hasPermission(String permission) {
        NetworkProvider provider = this.provider;
        if (provider == null) {
            return false;
        }
        // Consent is checked before the system is asked, so without a provider or without consent
        // a granted permission still reads as false.
        return provider.isUserAgreed() && PddActivityThread.getApplication().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isOperatorNameEnabled() {
        NetworkProvider provider = this.provider;
        if (provider == null) {
            return false;
        }
        return provider.isUserAgreed();
    }


    public void addListener(NetworkChangedListener listener) {
        // Registration is attempted on every add; after the first one it returns at once from the
        // registered check.
        register();
        synchronized (this) {
            if (listeners.contains(listener)) {
                Logger2.info("NetworkUtils.NetworkMonitor", "register listener again, return");
                return;
            }
            listeners.add(listener);
        }
    }

    @Override
    public void onNetworkChanged() {
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Network, "NetworkMonitor#onNetworkChanged", () -> {
            notifyListeners();
        });
    }

    private void notifyListeners() {
        synchronized (this) {
            List<NetworkChangedListener> listeners = this.listeners;
            if (listeners != null && !listeners.isEmpty()) {
                for (NetworkChangedListener listener : listeners) {
                    // Each listener runs in its own posted task, so the loop only queues work and
                    // listener code never runs while the lock is held.
                    ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Network, "OnNetworkChangeListener#onNetworkChanged",
                            new Runnable() {
                                @Override
                                public void run() {
                                    notifyListener(listener);
                                }
                            });
                }
            }
        }
    }

    private static void notifyListener(NetworkChangedListener listener) {
        if (listener != null) {
            listener.onNetworkChanged();
        }
    }

    @Override
    public void onConnectivityChanged(boolean hostedConnected) {
        NetworkProvider provider = this.provider;
        // Without a provider the connectivity result is dropped, not stored for later.
        if (provider != null) {
            provider.onNetworkStateChanged(hostedConnected);
        }
    }
}
