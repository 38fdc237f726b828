/*
 * Loads the native libraries tronav and tronavx, keeping each success in a static volatile flag
 * that is rechecked under the class lock, so a library is loaded once and a failed load is tried
 * again on the next call. loadTronAv loads tronav and then always tries tronavx. A successful
 * tronavx load posts notifyListeners to a Handler. If tronavx fails and the experiment key
 * ab_tronav_download_6080 reads "true", the library is fetched on demand and loadTronAvx runs
 * again from the fetch callback.
 */
package com.valdanor.pdd_av_foundation.loader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pinduoduo.dynamicso.DynamicSoUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class TronAvLoader {
    private static final CopyOnWriteArrayList<Listener> listeners;
    private static volatile boolean tronavLoaded = false;
    private static volatile boolean tronavxLoaded = false;

    public TronAvLoader() {
    }

    /**
     * Returns only the tronav result and ignores the tronavx outcome; a failed tronav load leaves
     * the flag false so the next call retries.
     */
    public static boolean loadTronAv() {
        if (!tronavLoaded) {
            synchronized(TronAvLoader.class) {
                if (!tronavLoaded) {
                    tronavLoaded = loadLibrary("tronav");
                }
            }
        }

        loadTronAvx();
        return tronavLoaded;
    }

    /**
     * Catching Throwable turns UnsatisfiedLinkError and similar errors into a logged false instead
     * of an exception for the caller.
     */
    private static boolean loadLibrary(String libName) {
        boolean success = false;
        try {
            System.loadLibrary(libName);
            Logger2.info("TronAVApi", libName + " load succ");
            success = true;
        } catch (Throwable e) {
            Logger2.info("TronAVApi", libName + " load failed:" + Log.getStackTraceString(e));
        }

        return success;
    }

    public static boolean loadTronAvx() {
        if (tronavxLoaded) {
            return true;
        }

        synchronized(TronAvLoader.class) {
            if (!tronavxLoaded) {
                tronavxLoaded = loadLibrary("tronavx");
            }

            if (tronavxLoaded) {
                try {
                    // Posting needs a Looper: a thread that has one gets the callback on it, any
                    // other thread falls back to the main looper, so listeners run later and
                    // outside the lock.
                    Looper ml = Looper.myLooper();
                    if (ml == null) {
                        ml = Looper.getMainLooper();
                    } else {
                        ml = Looper.myLooper();
                    }

                    Handler handler = new Handler(ml);
                    handler.post(() -> {
                        notifyListeners();
                    });
                    Logger2.info("TronAVApi", "Post callback called");
                } catch (Throwable e) {
                    Logger2.info("TronAVApi", "Post callback failed " + Log.getStackTraceString(e));
                }
            }
        }

        // Fetch the library on demand when it could not be loaded locally
        if (!tronavxLoaded && Boolean.parseBoolean(ExpConfigShell.getInstance().getString("ab_tronav_download_6080", "false"))) {
            // Runs outside the lock; the callback re-enters loadTronAvx, which notifies listeners
            // if the fetched library loads, and requests another fetch if it still fails while the
            // key reads true.
            DynamicSoUtil.checkAndFetchSo(Collections.singletonList("tronavx"), new DynamicSoUtil.SoPathCallback() {
                @Override
                public void accept(String soPath) {
                    Logger2.info("TronAVApi", "checkAndFetchSo onReady " + soPath);
                    TronAvLoader.loadTronAvx();
                }
            });
        }

        // Can be false while a fetch is still pending, in which case a later success is reported
        // only through listeners.
        return tronavxLoaded;
    }

    private static void notifyListeners() {
        Logger2.info("TronAVApi", "onLoadSucc called");
        // The copy-on-write iterator walks a snapshot, so a listener that changes the list
        // mid-loop causes no ConcurrentModificationException; an exception thrown by one listener
        // skips the remaining ones.
        Iterator<Listener> iterator = listeners.iterator();

        while (iterator.hasNext()) {
            Listener listener = iterator.next();
            listener.onLoaded();
        }

    }

    /**
     * The fast path reads the volatile flag; the false path waits for the lock, so it cannot
     * return while another thread is partway through a load.
     */
    public static boolean isTronAvxLoaded() {
        if (tronavxLoaded) {
            return true;
        } else {
            synchronized (TronAvLoader.class) {
                return tronavxLoaded;
            }
        }
    }

    static {
        listeners = new CopyOnWriteArrayList<>();
    }

    public interface Listener {
        void onLoaded();
    }
}
