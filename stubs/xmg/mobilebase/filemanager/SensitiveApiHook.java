/*
 * Stand-in for the native file-API hook library (xmg.mobilebase.filemanager.SensitiveApiHook),
 * which installs ByteHook hooks from its own .so; neither is served or loadable here. The context
 * is kept; startHook fails as it does when the native library can't be loaded, and the app logs it.
 */
package xmg.mobilebase.filemanager;

import android.content.Context;

public final class SensitiveApiHook {
    private static Context context;

    private SensitiveApiHook() {
    }

    public static void initContext(Context ctx) {
        context = ctx;
    }

    public static void startHook() {
        throw new UnsatisfiedLinkError("native hook library not loaded");
    }
}
