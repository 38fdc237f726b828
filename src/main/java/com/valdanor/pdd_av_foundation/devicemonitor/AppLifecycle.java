/*
 * Answers whether the app is in the background by asking the performance monitor if it is paused.
 * It also keeps a static list of listeners held by weak references.
 */
package com.valdanor.pdd_av_foundation.devicemonitor;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppLifecycle {

    private static CopyOnWriteArrayList<WeakReference<Listener>> listeners = new CopyOnWriteArrayList<>();

    private static volatile int startCount = 0;
    private static volatile int stopCount = 0;

    public interface Listener {
    }

    public static boolean isAppBackground() {
        // Logs only when the app is in the background, to keep foreground checks quiet.
        boolean isAppBackground = PerfMonitorShell.getInstance().isPaused();
        if (isAppBackground) {
            Logger2.info("AppLifecycle", "isAppBackground:" + isAppBackground);
        }
        return isAppBackground;
    }

    /**
     * The list keeps listeners only weakly, so a listener the caller does not also hold can be
     * collected.
     */
    public static void addListener(Listener listener){
        WeakReference<Listener> listenerWeakReference = new WeakReference<>(listener);
        listeners.add(listenerWeakReference);
    }

}
