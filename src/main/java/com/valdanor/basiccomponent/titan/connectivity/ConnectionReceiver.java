/*
 * Watches the platform connectivity broadcast and tells registered listeners, on each broadcast it
 * accepts, whether the active network counts as changed. The first listener registration registers
 * the receiver for CONNECTIVITY_ACTION. onReceive drops one early broadcast, then runs the check
 * inline or on a background handler. The check reads the active NetworkInfo and passes it to
 * checkConnInfo. checkConnInfo and isNetworkChange compare it with the static last* fields, which
 * both of them read and overwrite. They call listeners with force true on a change or disconnect,
 * and with false when the network is the same.
 */
package com.valdanor.basiccomponent.titan.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.comm.PlatformComm;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.util.NumberUtil;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionReceiver extends BroadcastReceiver {
    public static String TAG = "mars.ConnectionReceiver";

    /**
     * Last network that isNetworkChange accepted as a change. It is cleared together with
     * lastWifiInfo when there is no network or the connection drops, so the next connected
     * broadcast is always reported as a change.
     */
    public static NetworkInfo lastActiveNetworkInfo;
    public static PlatformComm.WifiInfo lastWifiInfo;
    /**
     * Starts true, so the first not-connected broadcast after load notifies listeners; the
     * null-network branch of checkConnInfo leaves it unchanged.
     */
    public static boolean lastConnected = true;

    private final static long processStartTime = System.currentTimeMillis();
    /**
     * Once true it stays true, so onReceive drops at most one broadcast for the life of the
     * process.
     */
    private static AtomicBoolean firstOnReceive = new AtomicBoolean(false);

    private static boolean hasRegister = false;
    private final Object lock = new Object();
    private static ConnectionReceiver sIntance = null;

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static ConnectionReceiver getsIntance() {
        if (sIntance == null) {
            synchronized (ConnectionReceiver.class) {
                if (sIntance == null) {
                    sIntance = new ConnectionReceiver();
                }
            }
        }

        return sIntance;
    }

    public interface OnNetworkChangeListener {
        void onNetworkChange(boolean force);
    }

    /**
     * The concurrent queue lets threads register, remove and iterate without a lock, and it keeps
     * duplicates, so a listener added twice is called twice.
     */
    ConcurrentLinkedQueue<OnNetworkChangeListener> onNetworkChangeListeners = new ConcurrentLinkedQueue<>();

    /**
     * The listener is queued before the receiver is registered. If registerReceiver throws,
     * hasRegister stays false and the next call tries again. The queue rejects null, so a null
     * listener throws NullPointerException at the add.
     */
    public void registerNetworkListener(Context context, OnNetworkChangeListener onNetworkChangeListener) {
        onNetworkChangeListeners.add(onNetworkChangeListener);
        Logger2.info(TAG, "registerNetworkListener:%s", onNetworkChangeListener);
        if (!hasRegister) {
            synchronized (this.lock) {
                if (!hasRegister) {
                    try {
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        context.registerReceiver(this, intentFilter);
                        hasRegister = true;
                    } catch (Throwable e) {
                        Logger2.error(TAG, "registerNetworkListener:%s", e.getMessage());
                    }
                    Logger2.info(TAG, "registerNetworkListener suc");
                }
            }
        }
    }

    /**
     * Removes one occurrence only; the broadcast registration stays in place even when no
     * listeners remain.
     */
    public void unRegisterNetworkListener(OnNetworkChangeListener onNetworkChangeListener) {
        onNetworkChangeListeners.remove(onNetworkChangeListener);
    }

    private void notifyNetworkChange(boolean force) {
        for (OnNetworkChangeListener onNetworkChangeListener : onNetworkChangeListeners) {
            if (onNetworkChangeListener != null) {
                onNetworkChangeListener.onNetworkChange(force);
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        long now = System.currentTimeMillis();
        // The window comes from config as a string, defaulting to "3000" ms. Example: with the
        // default, a first broadcast 1200 ms after class load is dropped, while one 3500 ms after
        // load is handled.
        long filterDuration = NumberUtil.parseLongOrDefault(ConfigManager.getInstance().getConfiguration("titan.first_connection_on_receive_filter_duration", "3000"), 3 * 1000L);
        // the first broadcast shortly after process start is dropped once
        if (now - processStartTime < filterDuration && firstOnReceive.compareAndSet(false, true)) {
            Logger2.info(TAG, "filter first connect receiver, now:%d, processStartTime:%d, filterDuration:%d", now, processStartTime, filterDuration);
            return;
        }
        firstOnReceive.set(true);

        // Nothing is read from the intent; any accepted broadcast triggers a fresh read of the
        // active network.
        if (context == null || intent == null) {
            return;
        }

        asyncNotifyNetworkChange(context);
    }

    private void asyncNotifyNetworkChange(final Context context) {
        // Only the exact experiment value "true" moves the check to a background Network handler.
        // Any other value, including the default, runs it on the thread that delivered the
        // broadcast.
        if ("true".equals(AbTestManager.getInstance().getExpValue("ab_enalbe_async_notify_network_change_66800", "fasle"))) {
            HandlerBuilder.createBackgroundWrapper(ThreadBiz.Network).postTask("ConnectionReceiver#asyncNotifyNetworkChange", new Runnable() {
                @Override
                public void run() {
                    doCheckConnInfoMaybeNotify(context);
                }
            });
        } else {
            doCheckConnInfoMaybeNotify(context);
        }
    }

    /**
     * Exceptions from the service lookup, checkConnInfo or a listener are logged and swallowed
     * here. A throwing listener ends notification for this broadcast only.
     */
    private void doCheckConnInfoMaybeNotify(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) SensitiveApiGuard.getSystemService(context, Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
            checkConnInfo(context, activeNetInfo);
        } catch (Exception e) {
            Logger2.error(TAG, "ConnectionReceiver onReceive e:%s", Log.getStackTraceString(e));
        }
    }

    /**
     * With no active network, both last* fields are cleared and listeners are forced on every
     * broadcast. A network that is not CONNECTED forces only on the first such broadcast after a
     * connected one. A connected network always notifies, with force taken from isNetworkChange.
     * Example: a connected broadcast, then two disconnected ones, give true, true, then nothing.
     */
    public void checkConnInfo(Context context, NetworkInfo activeNetInfo) {
        if (activeNetInfo == null) {
            lastActiveNetworkInfo = null;
            lastWifiInfo = null;
            Logger2.info(TAG, "1 activeNetInfo:" + activeNetInfo);
            notifyNetworkChange(true);
        } else {
            if (activeNetInfo.getDetailedState() != NetworkInfo.DetailedState.CONNECTED) {
                if (lastConnected) {
                    lastActiveNetworkInfo = null;
                    lastWifiInfo = null;
                    Logger2.info(TAG, "2 activeNetInfo:" + activeNetInfo.toString());
                    // disconnect
                    notifyNetworkChange(true);
                }
                Logger2.info(TAG, "4 activeNetInfo:" + activeNetInfo.toString());
                lastConnected = false;
            } else {
                if (isNetworkChange(context, activeNetInfo)) {
                    Logger2.info(TAG, "3 activeNetInfo:" + activeNetInfo.toString());
                    notifyNetworkChange(true);
                } else {
                    notifyNetworkChange(false);
                }

                lastConnected = true;
            }
        }
    }

    /**
     * For wifi, it counts as no change only when the stored and current WifiInfo are both non-null
     * with equal bssid, ssid and networkId. Otherwise the current one, even if null, is stored.
     * For other types, it counts as no change when type and subtype match and the extra info is
     * equal on both sides or null on both. Example: a stored subtype-13 network with null extra
     * info, followed by a subtype-13 network with non-null extra info, counts as a change.
     */
    public boolean isNetworkChange(Context context, NetworkInfo activeNetInfo) {
        if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            PlatformComm.WifiInfo wifiInfo = Titan.getAppDelegate().getBizFuncDelegate().getWifiInfo(context);
            if (wifiInfo != null && lastWifiInfo != null) {
                if (TextUtils.equals(lastWifiInfo.bssid, wifiInfo.bssid) && TextUtils.equals(lastWifiInfo.ssid, wifiInfo.ssid) && lastWifiInfo.networkId == wifiInfo.networkId) {
                    Logger2.info(TAG, "Same Wifi, do not NetworkChanged");
                    return false;
                }
            }
            lastWifiInfo = wifiInfo;
        } else {
            if (lastActiveNetworkInfo != null && SensitiveApiGuard.getExtraInfo(lastActiveNetworkInfo) != null && SensitiveApiGuard.getExtraInfo(activeNetInfo) != null && SensitiveApiGuard.getExtraInfo(lastActiveNetworkInfo).equals(SensitiveApiGuard.getExtraInfo(activeNetInfo)) && lastActiveNetworkInfo.getSubtype() == activeNetInfo.getSubtype() && lastActiveNetworkInfo.getType() == activeNetInfo.getType()) {
                return false;
            }

            if (lastActiveNetworkInfo != null && SensitiveApiGuard.getExtraInfo(lastActiveNetworkInfo) == null && SensitiveApiGuard.getExtraInfo(activeNetInfo) == null&& lastActiveNetworkInfo.getSubtype() == activeNetInfo.getSubtype() && lastActiveNetworkInfo.getType() == activeNetInfo.getType()) {
                Logger2.info(TAG, "Same Network, do not NetworkChanged");
                return false;
            }
        }

        // Wifi changes also reach this point, so this field follows wifi networks too, and it is
        // replaced only on a change.
        lastActiveNetworkInfo = activeNetInfo;
        return true;
    }
}
