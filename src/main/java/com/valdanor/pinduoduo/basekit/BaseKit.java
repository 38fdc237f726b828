package com.valdanor.pinduoduo.basekit;

import android.content.Context;

/**
 * Holds the application context for code that has none at hand; TzApp sets it in onCreate.
 */
public class BaseKit {

    public static Context context;

    public static Context getContext() {
        return context;
    }
}
