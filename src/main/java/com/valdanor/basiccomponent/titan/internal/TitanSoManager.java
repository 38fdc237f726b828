package com.valdanor.basiccomponent.titan.internal;

import android.content.Context;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.logger.Logger2;

/**
 * Loads Titan's native long-link core once, through the app's library loader. Every native call
 * is guarded by isSoLoadSucc; where the library cannot be loaded (any JVM host) it stays false
 * and the Java side falls back as each caller says.
 */
public class TitanSoManager {
    private static final String TAG = "TitanSoManager";
    private static final String LIB_NAME = "titan";
    private static volatile boolean loaded = false;

    public static synchronized boolean loadLibrary(Context context) {
        if (!loaded) {
            loaded = Titan.getAppDelegate().getSoLoader().load(context, LIB_NAME);
            Logger2.info(TAG, "load %s:%s", LIB_NAME, loaded);
        }
        return loaded;
    }

    /**
     * Nova lives in the same library; it is loaded without a context.
     */
    public static synchronized boolean loadLibraryFromNova() {
        if (!loaded) {
            try {
                System.loadLibrary(LIB_NAME);
                loaded = true;
            } catch (Throwable e) {
                Logger2.error(TAG, "nova load %s failed:%s", LIB_NAME, e.toString());
            }
        }
        return loaded;
    }

    public static boolean isSoLoadSucc() {
        return loaded;
    }
}
