/*
 * Keeps the last observed connected flag and network type, read from NetworkUtils, and reports
 * real changes through Callback. start() posts the first read onto the Network thread group, and
 * until that read runs both fields are null. onNetworkChange forwards every raw event at once,
 * then debounces: each call cancels the pending re-read and posts it again 500 ms later, so a
 * burst of events yields one re-read after the last one. That re-read swaps in the new state,
 * informs NetworkCacheRefreshUtil, and calls onConnectivityChanged only when the flag or the type
 * differs.
 */
package com.melvetor.android.common.monitor;

import android.content.Context;

import com.melvetor.android.common.netinfo.NetworkUtils;
import com.valdanor.logger.Logger2;
import com.valdanor.basiccomponent.connectivity.autodetect.NetworkChangeNotifierAutoDetect;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks the last-known connected flag and network type, and reports a changed pair to Callback
 * after a 500 ms debounce.
 */
public class InternalNetworkChangeListener {
    private final Context context;
    /**
     * Each read replaces this with a new instance rather than setting it, so updateNetworkState
     * can keep the old object as the earlier value. Null until initNetworkState runs.
     */
    private AtomicBoolean connected;
    private AtomicInteger networkType;
    private boolean notifyEnabled = true;
    private final Callback callback;


    private Runnable notifyTask;


    InternalNetworkChangeListener(Context context,
                                  Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void start() {
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Network, "InternalNetworkChangeListener#onStartUp", () -> {
            initNetworkState();
        });
    }

    private void initNetworkState() {
        this.connected = new AtomicBoolean(NetworkUtils.isConnected(context));
        this.networkType = new AtomicInteger(NetworkUtils.getNetType(context));
        NetworkCacheRefreshUtil.onNetworkStart(connected.get());
        Logger2.info("NetworkUtils.InternalNetworkChangeListener", "init network info," + "isConnected:" + connected + ",networkType:" + networkType);
    }


    public void onNetworkChange(NetworkChangeNotifierAutoDetect.NetworkState connectionType) {
        NetworkUtils.onNetworkChanged("network_changed",connectionType);
        callback.onNetworkChanged();
        if (!notifyEnabled) {
            return;
        }
        // The removal only matches because getNotifyTask returns the same Runnable every time; a
        // fresh lambda here would leave earlier posts pending, and the re-read would fire once per
        // event.
        ThreadPoolManager.getInstance().getGroupHandler(ThreadBiz.Network).removeTask(getNotifyTask());
        ThreadPoolManager.getInstance().getGroupHandler(ThreadBiz.Network).postTaskDelayed("InternalNetworkChangeListener#notifyNetChanged", getNotifyTask(), 500L);
    }


    private Runnable getNotifyTask() {
        if (notifyTask == null) {
            notifyTask = () -> updateNetworkState();
        }
        return notifyTask;
    }

    private void updateNetworkState() {
        AtomicBoolean wasConnected = this.connected;
        AtomicInteger lastType = this.networkType;
        this.connected = new AtomicBoolean(NetworkUtils.isConnected(context));
        this.networkType = new AtomicInteger(NetworkUtils.getNetType(context));
        Logger2.info("NetworkUtils.InternalNetworkChangeListener", "onNetwork changed, type: " + this.networkType + " isConnected: " + connected + " lastType:" + lastType + " wasConnected:" + wasConnected);
        NetworkCacheRefreshUtil.onNetworkChanged(connected.get());
        // Both same-checks return false when either side is null, so a re-read that lands before
        // the initial read counts as a change.
        if (!isSameConnected(wasConnected, connected) || !isSameType(lastType, this.networkType)) {
            // Connected with type -1 reports false; connected with type 0 reports true.
            boolean hostedConnectivity = connected.get() && networkType.get() != -1;
            callback.onConnectivityChanged(hostedConnectivity);
        }
    }

    private boolean isSameConnected(AtomicBoolean first, AtomicBoolean second) {
        return first != null && second != null && first.get() == second.get();
    }

    private boolean isSameType(AtomicInteger first, AtomicInteger second) {
        return first != null && second != null && first.get() == second.get();
    }

    interface Callback {
        void onNetworkChanged();

        void onConnectivityChanged(boolean hostedConnected);
    }
}
