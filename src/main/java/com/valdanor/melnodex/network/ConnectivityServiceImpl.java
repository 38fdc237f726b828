package com.valdanor.melnodex.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.melnodex.api.ConnectivityListener;
import com.melnodex.api.IConnectivityService;
import com.melnodex.api.LogHelper;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.BaseKit;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import xmg.mobilebase.privacy.SensitiveApiGuard;

/**
 * Keeps a set of connectivity listeners and fans each network change out to them. init picks a
 * source of changes by platform level. On Android N and later it registers a default-network
 * callback whose onAvailable and onLost report connected or disconnected. Older versions report
 * the current state once, then register NetworkChangedReceiver for the connectivity broadcast,
 * which calls back into onChanged through the router. The listener set is guarded by its own lock,
 * since registration and notification may come from different threads.
 */
public class ConnectivityServiceImpl implements IConnectivityService {
    private static final String TAG = "ConnectivityServiceImpl";

    /**
     * Every access in this class synchronizes on the set itself.
     */
    private final Set<ConnectivityListener> mListenerSet = new HashSet<>();

    @Override
    public boolean registerConnectivityChangeListener(ConnectivityListener connectivityListener) {
        synchronized (mListenerSet) {
            // Returns false for a listener already present, since the HashSet keeps one entry per
            // equal listener.
            return mListenerSet.add(connectivityListener);
        }
    }

    @Override
    public boolean unregisterConnectivityChangeListener(ConnectivityListener connectivityListener) {
        synchronized (mListenerSet) {
            // Returns false if the listener was not registered.
            return mListenerSet.remove(connectivityListener);
        }
    }

    @Override
    public void onChanged(boolean isConnected, NetworkInfo networkInfo) {
        // Copy Listeners
        List<ConnectivityListener> listeners;
        synchronized (mListenerSet) {
            // The snapshot is taken under the lock and walked outside it, so a listener can
            // register or unregister from its own callback without a
            // ConcurrentModificationException, and slow listeners do not hold the lock. A listener
            // removed after the snapshot still gets this one call.
            listeners = new LinkedList<>(mListenerSet);
        }
        for (ConnectivityListener connectivityListener : listeners) {
            connectivityListener.onConnectivityChanged(isConnected, networkInfo);
        }

    }

    @Override
    public void init(Context context) {
        try {
            // registerDefaultNetworkCallback needs API 24 (N); earlier versions use the broadcast
            // receiver instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ConnectivityManager connectivityManager = (ConnectivityManager) SensitiveApiGuard.getSystemService(context, Context.CONNECTIVITY_SERVICE);
                // A null manager skips registration entirely, leaving this path with no source of
                // change events.
                if (connectivityManager != null) {
                    connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            Logger2.info(TAG, "onAvailable");
                            super.onAvailable(network);
                            // NetworkInfo comes from the active network at this moment rather than
                            // from the Network argument, and it can be null.
                            final NetworkInfo networkInfo = getNetworkInfo(context);
                            ConnectivityServiceImpl.this.onChanged(true, networkInfo);
                        }

                        @Override
                        public void onLost(Network network) {
                            Logger2.info(TAG, "onLost");
                            super.onLost(network);
                            final NetworkInfo networkInfo = getNetworkInfo(context);
                            // Always reports false here; the NetworkInfo passed along is read at
                            // this moment and can be null.
                            ConnectivityServiceImpl.this.onChanged(false, networkInfo);
                        }

                        // This and the remaining callbacks only log and do not notify listeners.
                        @Override
                        public void onUnavailable() {
                            Logger2.info(TAG, "onUnavailable");
                            super.onUnavailable();
                        }

                        @Override
                        public void onLosing(Network network, int maxMsToLive) {
                            Logger2.info(TAG, "onLosing");
                            super.onLosing(network, maxMsToLive);
                        }

                        @Override
                        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                            Logger2.info(TAG, "onCapabilitiesChanged");
                            super.onCapabilitiesChanged(network, networkCapabilities);
                        }

                        @Override
                        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                            Logger2.info(TAG, "onLinkPropertiesChanged");
                            super.onLinkPropertiesChanged(network, linkProperties);
                        }

                        @Override
                        public void onBlockedStatusChanged(Network network, boolean blocked) {
                            Logger2.info(TAG, "onBlockedStatusChanged %s", blocked);
                            super.onBlockedStatusChanged(network, blocked);
                        }
                    });
                }
            } else {
                // The current state is pushed at once so that listeners already registered learn
                // the connection state before any broadcast; a null NetworkInfo counts as
                // disconnected.
                final NetworkInfo networkInfo = getNetworkInfo(context);
                final boolean isConnected = null != networkInfo ? networkInfo.isConnected() : false;
                onChanged(isConnected, networkInfo);
                Logger2.info(TAG, "isConnected %s", isConnected);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // The receiver is registered on BaseKit's context rather than on the context
                // argument.
                BaseKit.getContext().registerReceiver(new NetworkChangedReceiver(), intentFilter);
            }
        } catch (Exception e) {
            // Any failure during setup is reported rather than thrown, so init returns normally,
            // possibly with no source of changes registered.
            LogHelper.reportException(e);
        }

    }

    /**
     * Returns null when the manager is unavailable or there is no active network.
     */
    private NetworkInfo getNetworkInfo(Context context) {
        NetworkInfo networkInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) SensitiveApiGuard.getSystemService(context, Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return networkInfo;
    }
}
