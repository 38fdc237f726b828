/*
 * Holds a process-wide foreground flag and a list of listeners that broadcastAppStatus notifies
 * when the flag changes. Registration, removal and the flag update share a lock on the class.
 */
package com.tencent.mars.comm;

import com.valdanor.logger.Logger2;

import java.util.ArrayList;
import java.util.List;

public class AppStatusManager {

    private final static String TAG = "AppStatusManager";

    private static List<AppStatusListener> listeners = new ArrayList<AppStatusListener>();
    /**
     * This is -1 until the first broadcast, then 1 for foreground and 0 for background.
     */
    private static long curForegroundStatus = -1;

    public interface AppStatusListener {
        void onForegroundChange(boolean foreground);
    }

    public static void registerAppStatusListener(AppStatusListener listener) {
        synchronized (AppStatusManager.class) {
            listeners.add(listener);
        }
    }

    public static void unregisterAppStatusListener(AppStatusListener listener) {
        synchronized (AppStatusManager.class) {
            listeners.remove(listener);
        }
    }

    public static void broadcastAppStatus(boolean foreground) {
        List<AppStatusListener> tmpListeners;
        synchronized (AppStatusManager.class) {
            // Listeners are notified from this copy, outside the lock, so a callback may register
            // or unregister a listener without a concurrent-modification error.
            tmpListeners = new ArrayList<>(listeners);
            curForegroundStatus = foreground ? 1L : 0L;
        }
        if(tmpListeners.isEmpty()) {
            Logger2.info(TAG, "tmpListeners empty, return");
            return;
        }

        for (AppStatusListener listener : tmpListeners) {
            listener.onForegroundChange(foreground);
        }
    }

    public static boolean isForeground() {
        // Before any broadcast, this logs a warning and reports background.
        if (curForegroundStatus < 0) {
            Logger2.warn(TAG, "isForeground but curForegroundStatus:%d", curForegroundStatus);
        }
        return curForegroundStatus == 1;
    }
}
