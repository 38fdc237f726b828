/*
 * Holds one self-rescheduling refresh task on the Network thread group, delayed by
 * NetworkMonitor's connect timeout (20000 ms with no provider or a non-positive value). Each
 * network start or change event records the connected flag and restarts the countdown. Refreshes
 * therefore run only after that much quiet time, and then repeat on the same period.
 */
package com.melvetor.android.common.monitor;

import android.app.Application;
import android.app.PddActivityThread;

import com.melvetor.android.common.netinfo.NetworkUtils;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.app.AppStateUtils;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.TaskRunnable;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

public class NetworkCacheRefreshUtil {

    /**
     * Read at class load and re-read on each scheduled refresh.
     */
    private static boolean foreground = AppStateUtils.isForeground(PddActivityThread.getApplication());

    private static boolean connected = true;

    private static Runnable refreshTask;

    public static void onNetworkStart(boolean connected) {
        Logger2.info("NetworkUtils.NetworkCacheRefreshUtil", "onNetworkStart " + connected);
        NetworkCacheRefreshUtil.connected = connected;
        scheduleRefresh();
    }

    public static void onNetworkChanged(boolean connected) {
        Logger2.info("NetworkUtils.NetworkCacheRefreshUtil", "onNetworkChanged " + connected);
        NetworkCacheRefreshUtil.connected = connected;
        scheduleRefresh();
    }

    /**
     * The task is created once and reused; that single instance is what lets scheduleRefresh
     * cancel an earlier post.
     */
    private static Runnable getRefreshTask() {
        if (refreshTask == null) {
            refreshTask = new TaskRunnable() {
                @Override
                public void run() {
                    // In background the refresh is skipped but the timer keeps going, so the
                    // refresh carries on once the app is back in the foreground.
                    Application app = PddActivityThread.getApplication();
                    foreground = AppStateUtils.isForeground(app);
                    if (!foreground) {
                        Logger2.info("NetworkUtils.NetworkCacheRefreshUtil", "don't refreshNetworkCache when app background");
                        scheduleRefresh();
                        return;
                    }
                    // Passes a null state with this reason tag, while
                    // InternalNetworkChangeListener passes the state it detected.
                    NetworkUtils.onNetworkChanged("at_intervals",null);
                    connected = NetworkUtils.isConnected(app);
                    scheduleRefresh();
                }
            };
        }
        return refreshTask;
    }

    private static void scheduleRefresh() {
        SafeHandler handler = ThreadPoolManager.getInstance().getGroupHandler(ThreadBiz.Network);
        // Cancelling and then reposting the shared Runnable means overlapping calls, from events
        // and from the task itself, leave a single pending refresh.
        handler.removeTask(getRefreshTask());
        handler.postTaskDelayed("NetworkCacheRefreshUtil#pendingRefreshNetworkCache", getRefreshTask(), NetworkMonitor.getInstance().getConnectTimeout());
    }
}
