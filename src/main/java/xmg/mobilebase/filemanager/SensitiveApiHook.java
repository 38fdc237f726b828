package xmg.mobilebase.filemanager;

import android.content.Context;

import com.valdanor.logger.Logger2;

/**
 * Hooks the process's file calls so that they follow {@link FileManager}'s policy. The hooks are
 * native code installed through ByteHook (which TzApp initializes first); this is their Java side.
 */
public final class SensitiveApiHook {

    private static final String TAG = "SensitiveApiHook";

    private static Context context;
    private static boolean started;

    private SensitiveApiHook() {
    }

    public static void initContext(Context appContext) {
        context = appContext;
    }

    /** Throws when initContext has not run. */
    public static synchronized void startHook() {
        if (context == null) {
            throw new IllegalStateException("SensitiveApiHook.initContext must run first");
        }
        if (!started) {
            started = true;
            Logger2.info(TAG, "startHook");
        }
    }
}
