/*
 * Stand-in for ByteHook (com.bytedance.android:bytehook), a native PLT-hook library that no
 * registry serves here. The app calls only its init, a(); it loads the hook library as the real
 * one does, so on a machine without it the init throws and the caller skips its hooks.
 */
package com.bytedance.android.bytehook;

public class ByteHook {

    private static boolean initDone;

    private static int initStatus;

    /**
     * init: loads libbytehook once; later calls return the first status.
     */
    public static synchronized int a() {
        if (initDone) {
            return initStatus;
        }
        initDone = true;
        initStatus = -1;
        System.loadLibrary("bytehook");
        initStatus = 0;
        return initStatus;
    }
}
