package com.valdanor.pinduoduo.secure;

import android.content.Context;

/**
 * The application context and level the secure module was set up with.
 */
public final class SecureContext {
    public static Context context;
    private static int level;

    private SecureContext() {
    }

    public static void initContext(Context ctx, int initLevel) {
        context = ctx == null ? null : ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        level = initLevel;
    }

    public static int getLevel() {
        return level;
    }
}
