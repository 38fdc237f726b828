package com.valdanor.basiccomponent.connectivity.autodetect;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

/**
 * Watches the system's connectivity broadcast and tells its observer when the active network
 * comes, goes or changes type or subtype. Connection types are ConnectivityManager.TYPE_* values,
 * -1 when no network is active.
 */
public class NetworkChangeNotifierAutoDetect extends BroadcastReceiver {
    public static final int TYPE_NONE = -1;

    public interface Observer {
        void onConnectionTypeChanged(int newConnectionType, NetworkState networkState);

        void onConnectionSubtypeChanged(int newConnectionSubtype);

        void onNetworkConnect(long netId, int connectionType);

        void onNetworkSoonToDisconnect(long netId);

        void onNetworkDisconnect(long netId);

        void purgeActiveNetworkList(long[] activeNetIds);
    }

    /**
     * The active network as the system described it at one moment.
     */
    public static class NetworkState {
        private final NetworkInfo networkInfo;
        private final NetworkCapabilities networkCapabilities;
        private final long netId;

        public NetworkState(NetworkInfo networkInfo, NetworkCapabilities networkCapabilities, long netId) {
            this.networkInfo = networkInfo;
            this.networkCapabilities = networkCapabilities;
            this.netId = netId;
        }

        public NetworkInfo getNetworkInfo() {
            return networkInfo;
        }

        public NetworkCapabilities getNetworkCapabilities() {
            return networkCapabilities;
        }

        public boolean isConnected() {
            return networkInfo != null && networkInfo.isConnected();
        }

        public int getConnectionType() {
            return isConnected() ? networkInfo.getType() : TYPE_NONE;
        }

        public int getConnectionSubtype() {
            return isConnected() ? networkInfo.getSubtype() : TYPE_NONE;
        }
    }

    private final Observer observer;
    private final Application context;
    private NetworkState lastState;

    public NetworkChangeNotifierAutoDetect(Observer observer) {
        this.observer = observer;
        this.context = PddActivityThread.getApplication();
        lastState = getCurrentNetworkState();
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public NetworkState getCurrentNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return new NetworkState(null, null, 0L);
        }
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;
        return new NetworkState(cm.getActiveNetworkInfo(), capabilities, network != null ? network.getNetworkHandle() : 0L);
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkState previous = lastState;
        NetworkState current = getCurrentNetworkState();
        lastState = current;
        if (current.getConnectionType() != previous.getConnectionType()) {
            observer.onConnectionTypeChanged(current.getConnectionType(), current);
            if (previous.isConnected()) {
                observer.onNetworkDisconnect(previous.netId);
            }
            if (current.isConnected()) {
                observer.onNetworkConnect(current.netId, current.getConnectionType());
            }
        } else if (current.getConnectionSubtype() != previous.getConnectionSubtype()) {
            observer.onConnectionSubtypeChanged(current.getConnectionSubtype());
        }
    }
}
